// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }
}
