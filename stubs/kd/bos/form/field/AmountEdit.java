// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class AmountEdit extends FieldEdit {
    public AmountEdit(String key, IFormView view) {
        super(key, view);
    }
}
