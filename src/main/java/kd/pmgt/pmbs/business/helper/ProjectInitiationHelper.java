package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目立项工具 (skeleton: filled by the approval amount modification issue)
 */
public class ProjectInitiationHelper {

    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        throw new UnsupportedOperationException();
    }
}
