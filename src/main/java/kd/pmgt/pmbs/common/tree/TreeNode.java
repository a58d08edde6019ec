/*
 * A budget item tree node whose name, item, amount and description are fixed at construction. Its
 * child list starts empty and grows as children are added.
 */
package kd.pmgt.pmbs.common.tree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算项树节点：预算项名称、标准预算项、金额、备注及下级节点
 */
public class TreeNode {
    private final String name;
    private final DynamicObject budgetItem;
    private final BigDecimal amount;
    private final String description;
    /**
     * getChildren hands out this list itself, and the tree builders add children by appending to
     * it.
     */
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String name, DynamicObject budgetItem, BigDecimal amount, String description) {
        this.name = name;
        this.budgetItem = budgetItem;
        this.amount = amount;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public DynamicObject getBudgetItem() {
        return budgetItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
