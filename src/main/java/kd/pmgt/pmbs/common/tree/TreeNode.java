package kd.pmgt.pmbs.common.tree;

/**
 * 预算项树节点 (skeleton: filled by the budget compilation issue)
 */
public class TreeNode {
}
