/*
 * Sums the current-year amounts of the project's valid, checked fund-source bill for the calendar
 * year of a given date.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目立项工具
 */
public class ProjectInitiationHelper {

    /**
     * 项目该年度已批复的金额：该年度有效且已审核的立项资金来源中各行本年金额之和，没有时为 0
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        Calendar calendar = Calendar.getInstance();
        // Only the year part of the date matters, so any date in a year selects that whole year.
        calendar.setTime(year);
        QFilter filter = new QFilter("project", "=", project.getPkValue());
        filter.and(new QFilter("isvalid", "=", true));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // In the query, YEAR(year) takes the year of the bill's year field for the comparison.
        filter.and("YEAR(year)", "=", calendar.get(Calendar.YEAR));
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{filter});
        if (fundSource == null) {
            return BigDecimal.ZERO;
        }
        // Only the single loaded bill's fundentry rows are added; an empty entry gives zero.
        return fundSource.getDynamicObjectCollection("fundentry").stream()
                .map(row -> row.getBigDecimal("currententryamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
