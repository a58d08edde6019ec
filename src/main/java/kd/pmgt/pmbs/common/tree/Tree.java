/*
 * Holds the root list of a budget item tree exactly as given, without copying it.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.List;

/**
 * 预算项树：按顺序排列的根节点
 */
public class Tree {
    private final List<TreeNode> roots;

    public Tree(List<TreeNode> roots) {
        this.roots = roots;
    }

    public List<TreeNode> getAllRootNode() {
        return roots;
    }
}
