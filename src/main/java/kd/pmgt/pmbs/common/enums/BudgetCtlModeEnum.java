/*
 * Maps each budget control mode to the string code stored in data, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式：不控制、控制并占用、控制并调整
 */
public enum BudgetCtlModeEnum {
    NOTCONTROL("0"),
    CONTROLANDOCCUPY("1"),
    CONTROLANDADJUST("2");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
