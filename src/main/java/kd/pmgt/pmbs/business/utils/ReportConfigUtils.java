/*
 * Looks up the report org set for a project kind, an org and a bill form.
 */
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 上报组织层级设置工具
 */
public class ReportConfigUtils {

    private static final String REPORT_ORG_SETTING = "pmbs_reportorgsetting";

    /**
     * 按项目分类、组织和单据查出设置的上报组织，未设置时返回 null
     */
    public static DynamicObject gainReportorg(String kindId, String orgId, String formId) {
        // A null kind or org id returns early without a query; formId is not checked.
        if (kindId == null || orgId == null) {
            return null;
        }
        // Ids arrive as text, and a non-numeric one makes parseLong throw NumberFormatException.
        QFilter filter = new QFilter("projectkind", "=", Long.parseLong(kindId));
        filter.and(new QFilter("org", "=", Long.parseLong(orgId)));
        filter.and(new QFilter("billform", "=", formId));
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(REPORT_ORG_SETTING, "reportorg", new QFilter[]{filter});
        return setting == null ? null : setting.getDynamicObject("reportorg");
    }
}
