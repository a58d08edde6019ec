package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 预算单据工具 (skeleton: filled by the budget compilation issue)
 */
public class BudgetBillHelper {

    public Map<String, BigDecimal> getProInvestBudgetAmt(Date year, long projectId, String type) {
        throw new UnsupportedOperationException();
    }
}
