// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import standin.Out;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getFieldKey() {
        return key;
    }

    /**
     * Only prints a line in this stub, as does setCaption below; on the platform these calls
     * change the field on the form itself, making it required or relabelling it.
     */
    public void setMustInput(boolean mustInput) {
        Out.line("mustinput " + key + " " + mustInput);
    }

    public void setCaption(LocaleString caption) {
        Out.line("caption " + key + ": " + caption);
    }
}
