// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import standin.Out;

public class DateEdit extends FieldEdit {
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date date) {
        Out.line("mindate " + key + ": " + Out.fmt(date));
    }

    public void setMaxDate(Date date) {
        Out.line("maxdate " + key + ": " + Out.fmt(date));
    }
}
