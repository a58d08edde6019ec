package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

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

    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        throw new UnsupportedOperationException();
    }
}
