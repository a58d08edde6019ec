/*
 * Project statuses, each with a status code, the id of its status record as text, and a Chinese
 * name that is localized when read.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 项目状态：value 为状态编码，id 为状态记录的主键
 */
public enum ProjectStatusEnum {
    APPROVAL_SUCC("APPROVALSUCC_S", "901", "立项成功", "ProjectStatusEnum_0"),
    BUSSINESS_CLOSE("BUSINESSCLOSURE_S", "902", "业务关闭", "ProjectStatusEnum_1"),
    FINANCIAL_CLOSE("FINANCIALCLOSURE_S", "903", "财务关闭", "ProjectStatusEnum_2");

    private final String value;
    private final String id;
    private final String name;
    private final String resourceId;

    ProjectStatusEnum(String value, String id, String name, String resourceId) {
        this.value = value;
        this.id = id;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }

    /**
     * Looks up resourceId in the pmgt-pmbs-common resources and passes the Chinese name as the
     * default text.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "pmgt-pmbs-common");
    }
}
