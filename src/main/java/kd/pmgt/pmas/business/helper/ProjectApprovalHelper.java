package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目立项工具 (skeleton: filled by the project approval issue)
 */
public class ProjectApprovalHelper {

    public static DynamicObject getProStatus(Object approvalId, String stageNumber, String statusNumber) {
        throw new UnsupportedOperationException();
    }
}
