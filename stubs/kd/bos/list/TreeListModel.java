// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private TreeNode root = new TreeNode(null, "root", "root");
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
