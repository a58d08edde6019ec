package kd.pmgt.pmas.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 项目管理单据插件基类
 */
public abstract class AbstractPmasBillPlugin extends AbstractBillPlugIn {

    /**
     * 基础资料选择前事件，子类按需追加过滤条件
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
