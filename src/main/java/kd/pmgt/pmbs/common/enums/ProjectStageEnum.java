/*
 * One project stage constant whose stored code equals its name, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段
 */
public enum ProjectStageEnum {
    PROPOSALSTAGE_S("PROPOSALSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
