/*
 * Project budget control types with stored codes; ProBudgetControlHelper matches them and falls
 * back to CTRL_YEARBUDGET.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制类型：按年度、全预算、汇总年度
 */
public enum ProBudgetCtrlEnums {
    CTRL_YEARBUDGET("1"),
    CTRL_OVERALLBUDGET("2"),
    CTRL_SUMYEARBUDGET("3");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
