package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算单据工具
 */
public class BudgetBillHelper {

    /**
     * 项目的立项获批金额：yearBudgetAppAmt 为该年度已审核生效的资金来源本年金额合计，proBudgetAppAmt 为最新已审核的
     * 立项金额调整单的调整后立项金额，没有调整单时取已审核立项的立项预算金额；取不到时为 0。
     * 新增（NEW）与调整（ADJUST）取数相同。
     */
    public Map<String, BigDecimal> getProInvestBudgetAmt(Date year, long projectId, String type) {
        BigDecimal yearAmt = BigDecimal.ZERO;
        if (year != null) {
            QFilter fundFilter = new QFilter("project", "=", projectId);
            fundFilter.and("YEAR(year)", "=", year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear());
            fundFilter.and("isvalid", "=", true);
            fundFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{fundFilter});
            if (fundSource != null) {
                for (DynamicObject fund : fundSource.getDynamicObjectCollection("fundentry")) {
                    yearAmt = yearAmt.add(fund.getBigDecimal("currententryamt"));
                }
            }
        }
        BigDecimal proAmt = BigDecimal.ZERO;
        DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id,afterproamt",
                new QFilter[]{new QFilter("project", "=", projectId), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())},
                "id desc", 1);
        if (modifies.length > 0) {
            proAmt = modifies[0].getBigDecimal("afterproamt");
        } else {
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id,projcetbugamt",
                    new QFilter[]{new QFilter("pro", "=", projectId), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
            if (approval != null) {
                proAmt = approval.getBigDecimal("projcetbugamt");
            }
        }
        Map<String, BigDecimal> result = new HashMap<>(4);
        result.put("yearBudgetAppAmt", yearAmt);
        result.put("proBudgetAppAmt", proAmt);
        return result;
    }
}
