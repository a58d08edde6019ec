// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String billFormId;
    private ListSelectedRow current;

    public BillList(String key, IFormView view, String billFormId) {
        super(key, view);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow current) {
        this.current = current;
    }
}
