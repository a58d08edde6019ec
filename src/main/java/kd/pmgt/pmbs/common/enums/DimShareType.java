/*
 * Shared dimension types, each with a stored code read through getIndex rather than getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 共享维度类型
 */
public enum DimShareType {
    BASEDATA("1"),
    BUDGETDIM("2");

    private final String index;

    DimShareType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
