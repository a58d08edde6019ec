/*
 * Bill statuses with single-letter codes; CHECKED's code is what the helpers filter billstatus by.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum StatusEnum {
    TEMPSAVE("A", "暂存", "StatusEnum_0"),
    UNCHECKED("B", "已提交", "StatusEnum_1"),
    CHECKED("C", "已审核", "StatusEnum_2");

    private final String value;
    private final String name;
    private final String resourceId;

    StatusEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns text localized under resourceId, with the Chinese name as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "pmgt-pmbs-common");
    }

    public static StatusEnum getEnumByValue(String value) {
        // Linear scan; an unknown or null value returns null.
        for (StatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
