/*
 * Bundles what BudgetEntryOperateHelper.exportExcel reads: the view, the tree entry and name
 * column keys, the header-only flag, and a currency set after construction.
 */
package kd.pmgt.pmbs.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 预算明细导出参数：导出哪个界面的哪个树形分录、名称列，金额按哪个币别的精度导出
 */
public class BudgetExportParam {
    private final IFormView view;
    private final String entryKey;
    private final String nameKey;
    /** 为 true 时只导出表头（空白导入模板） */
    private final boolean onlyHeader;
    /**
     * Mutable and null until setCurrency is called. exportExcel then uses two decimals; otherwise
     * it uses the currency's amtprecision.
     */
    private DynamicObject currency;

    public BudgetExportParam(IFormView view, String entryKey, String nameKey, boolean onlyHeader) {
        this.view = view;
        this.entryKey = entryKey;
        this.nameKey = nameKey;
        this.onlyHeader = onlyHeader;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public boolean isOnlyHeader() {
        return onlyHeader;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }
}
