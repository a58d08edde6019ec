/*
 * Base list plugin with a tree on the left: at initialize it puts one root node into the tree
 * model. When listeners are registered, it subscribes itself to node-click and search-enter events
 * of the control keyed treeview. Subclasses can replace the whole root by overriding
 * rebuildProjectKindTreeRoot, or change only its caption through getRootNodeName.
 */
package kd.pmgt.pmbs.formplugin.base;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 左树右表列表插件基类：左树根节点由 rebuildProjectKindTreeRoot 构造
 */
public abstract class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {

    private static final String TREE_VIEW = "treeview";

    @Override
    public void initialize() {
        super.initialize();
        // The root is set after the parent's initialize, so an override of
        // rebuildProjectKindTreeRoot decides the whole tree shown.
        this.getTreeModel().setRoot(this.rebuildProjectKindTreeRoot());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addSearchEnterListener(this);
    }

    /**
     * 构造左树根节点
     */
    protected TreeNode rebuildProjectKindTreeRoot() {
        // The default root is a bare node with id root and no children.
        TreeNode root = new TreeNode();
        root.setId("root");
        root.setText(this.getRootNodeName());
        return root;
    }

    public String getRootNodeName() {
        return ResManager.loadKDString("全部", "AbstractPmgtTreeListPlugin_0", "pmgt-pmbs-formplugin");
    }
}
