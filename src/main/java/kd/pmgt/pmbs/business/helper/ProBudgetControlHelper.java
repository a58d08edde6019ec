package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目预算控制工具 (skeleton: filled by the budget issues)
 */
public class ProBudgetControlHelper {

    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkBudgetItemIsUsage(DynamicObject budgetItem) {
        throw new UnsupportedOperationException();
    }

    public static void dealCtrlDetailToTree(DynamicObjectCollection rows, long projectId, String sourceType) {
        throw new UnsupportedOperationException();
    }

    public static void synCtrlDetailToBill(DynamicObjectCollection rows, DynamicObjectCollection lastRows, boolean isAdjust) {
        throw new UnsupportedOperationException();
    }

    /**
     * 项目的预算控制方式：取项目已审核立项上的控制方式，未设置时按年度控制
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        QFilter filter = new QFilter("pro", "=", project.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "probudgetctrl", new QFilter[]{filter});
        String value = approval == null ? null : approval.getString("probudgetctrl");
        for (ProBudgetCtrlEnums type : ProBudgetCtrlEnums.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ProBudgetCtrlEnums.CTRL_YEARBUDGET;
    }
}
