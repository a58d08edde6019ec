/*
 * Budget split types with single-letter codes that ApprovalAmtModifyHelper compares to choose
 * required columns and the period mask.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算拆分方式：总额拆分、按预算数拆分、汇总拆分
 */
public enum SplitTypeEnum {
    TOTALAMTSPLIT("A"),
    BUDGETAMTSPLIT("B"),
    SUMSPLIT("C");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
