/*
 * One constant VALID with stored code "1", read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目目标书有效状态
 */
public enum ProjValidEnum {
    VALID("1");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
