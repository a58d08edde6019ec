/*
 * One approval status PASS with a lowercase stored code, read through getValue.
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 核准状态
 */
public enum ApprovalStatusEnum {
    PASS("pass");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
