package kd.pmgt.pmbs.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 预算明细导出参数 (skeleton: filled by the budget compilation issue)
 */
public class BudgetExportParam {

    public BudgetExportParam(IFormView view, String entryKey, String nameKey, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public void setCurrency(DynamicObject currency) {
        throw new UnsupportedOperationException();
    }
}
