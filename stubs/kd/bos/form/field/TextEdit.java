// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
