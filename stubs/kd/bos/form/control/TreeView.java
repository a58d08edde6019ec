// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import standin.Out;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<SearchEnterListener> searchListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addSearchEnterListener(SearchEnterListener listener) {
        searchListeners.add(listener);
    }

    public List<SearchEnterListener> getSearchListeners() {
        return searchListeners;
    }

    /**
     * Leaves the nodes in place in this stub, unlike the platform tree, which removes all its
     * nodes.
     */
    public void deleteAllNodes() {
    }

    public void addNode(TreeNode node) {
        Out.line("tree: " + node);
    }

    public void focusNode(TreeNode node) {
        Out.line("focus " + key + ": " + node.getId());
    }

    /** A click on a node: the listeners hear of it, then the list shows that node's bills. */
    public void treeNodeClick(String parentId, String nodeId) {
        ((kd.bos.mvc.list.ListView) view).getTreeModel().setCurrentNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
        ((kd.bos.mvc.list.ListView) view).refreshList();
    }
}
