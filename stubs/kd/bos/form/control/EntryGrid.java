// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import standin.Out;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void setFloatButtomData(Map<String, ?> data) {
        Out.line("footer " + key + ": " + Out.fmt(data));
    }

    public void setColumnProperty(String field, String property, Object value) {
        Out.line(property + " " + key + "." + field + ": " + value);
    }

    /** The column editors in the order of the entry fields of the metadata. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : view.getModel().getEntryEntity(key).getDynamicObjectType().getFields().keySet()) {
            if (!"seq".equals(field) && !"pid".equals(field)) {
                edits.add(view.getControl(field));
            }
        }
        return edits;
    }
}
