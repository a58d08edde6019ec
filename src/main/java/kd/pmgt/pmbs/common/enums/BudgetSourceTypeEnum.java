/*
 * Budget source types whose stored code equals the constant name, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型：收入、支出、总预算
 */
public enum BudgetSourceTypeEnum {
    IN("IN"),
    OUT("OUT"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
