/*
 * Finds the project status record of an initiation bill at a given stage and status.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目立项工具
 */
public class ProjectApprovalHelper {

    private static final String PRO_STATUS_RECORD = "pmas_prostatusrecord";

    /**
     * 立项申请在某阶段、某状态下的项目状态记录，没有时返回 null
     */
    public static DynamicObject getProStatus(Object approvalId, String stageNumber, String statusNumber) {
        QFilter filter = new QFilter("proapproval", "=", approvalId);
        filter.and(new QFilter("stage", "=", stageNumber));
        // All three conditions are ANDed, and the status is matched by its number, not its id.
        filter.and(new QFilter("prostatus.number", "=", statusNumber));
        return BusinessDataServiceHelper.loadSingle(PRO_STATUS_RECORD, "id,stage,prostatus", new QFilter[]{filter});
    }
}
