package kd.pmgt.pmbs.common.tree;

import java.util.List;

/**
 * 预算项树 (skeleton: filled by the budget compilation issue)
 */
public class Tree {

    public List<TreeNode> getAllRootNode() {
        throw new UnsupportedOperationException();
    }
}
