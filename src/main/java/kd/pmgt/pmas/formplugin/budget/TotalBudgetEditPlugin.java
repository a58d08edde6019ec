/*
 * Colors the totalamount field red when it is greater than proapprovalamt and black otherwise. The
 * color is set after binding and again when totalamount, budgetstage or budgetamount changes.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;

/**
 * 功能描述：总预算编辑插件
 */
public class TotalBudgetEditPlugin extends AbstractPmasBillPlugin {


    /**
     * 在数据绑定之后
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setTotalAmtColor();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only these three properties trigger a recolor; other property changes are ignored.
        switch (propName) {
            case "totalamount":
            case "budgetstage": // 预算阶段
            case "budgetamount": // 本期批复数
                this.setTotalAmtColor();
                break;
            default:
                break;
        }
    }


    /**
     * 设置投资总额颜色，总投资额比批复数大，字体颜色为红色，否则为黑色(投资总额大于批复数，预警)
     */
    private void setTotalAmtColor() {
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamount"); // 总投资额
        BigDecimal proApprovalAmt = (BigDecimal) this.getModel().getValue("proapprovalamt"); // 投资批复数
        Map<String, Object> colorMap = new HashMap<>(16);
        // compareTo > 0 means strictly greater, so equal amounts stay black.
        colorMap.put("fc", totalAmt.compareTo(proApprovalAmt) > 0 ? "#FF0000" : "#000000");
        // The "fc" key sets the font color in the control's metadata.
        this.getView().updateControlMetadata("totalamount", colorMap);
    }
}
