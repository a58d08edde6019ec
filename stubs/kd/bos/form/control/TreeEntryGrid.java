// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control;

import kd.bos.form.IFormView;
import standin.Out;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void expand(int row) {
    }

    public void setCollapse(boolean collapse) {
        Out.line("collapse " + key + ": " + collapse);
    }
}
