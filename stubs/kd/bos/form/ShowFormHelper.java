// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId("bos_listf7");
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
