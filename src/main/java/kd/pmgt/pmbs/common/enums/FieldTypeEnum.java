/*
 * Dynamic field types with two-digit string codes, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 动态字段类型
 */
public enum FieldTypeEnum {
    LONGTEXTTYPE("04"),
    ASSISTDATATYPE("05");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
