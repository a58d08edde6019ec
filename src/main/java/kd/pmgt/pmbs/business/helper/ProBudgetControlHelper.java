/*
 * Works with a project's total budget control records (TOTALCTRL) and their detail entry (DETAIL).
 * Two checks ask whether a project has any such record and whether a project budget item has
 * occupied or used amounts. dealCtrlDetailToTree turns one record's details into pid-linked tree
 * rows. synCtrlDetailToBill copies amounts from a previous bill's rows onto matching rows.
 * getProjectBudgetControlType reads the control type from the checked initiation bill.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目预算控制工具
 */
public class ProBudgetControlHelper {

    private static final String TOTALCTRL = "pmas_totalbudgetctrl";
    private static final String DETAIL = "tbudgetctrldetail";

    /**
     * 项目是否启用新预算管控：存在项目的总预算控制记录
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        // Any record for the project counts, whatever its income or expense type.
        return QueryServiceHelper.exists(TOTALCTRL, new QFilter[]{new QFilter("tproject", "=", projectId)});
    }

    /**
     * 项目预算项是否已被使用：其总预算控制明细有占用或执行金额
     */
    public static boolean checkBudgetItemIsUsage(DynamicObject budgetItem) {
        if (budgetItem == null) {
            return false;
        }
        // The query matches records by detail, but each loaded record brings all of its details.
        // Each detail's budget is therefore checked again below, comparing ids as text.
        String budgetId = budgetItem.getPkValue().toString();
        DynamicObject[] ctrls = BusinessDataServiceHelper.load(TOTALCTRL, "id," + DETAIL + ".budget," + DETAIL + ".occupyamt," + DETAIL + ".usageamt",
                new QFilter[]{new QFilter(DETAIL + ".budget", "=", budgetItem.getPkValue())});
        for (DynamicObject ctrl : ctrls) {
            for (DynamicObject detail : ctrl.getDynamicObjectCollection(DETAIL)) {
                DynamicObject budget = detail.getDynamicObject("budget");
                if (budget != null && budgetId.equals(budget.getPkValue().toString())
                        && (detail.getBigDecimal("occupyamt").signum() > 0 || detail.getBigDecimal("usageamt").signum() > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 把项目该收支类型（IN/OUT）的总预算控制明细作为树形分录行加入 rows：上下级按项目预算项的上级关联，
     * 金额为控制明细的预算总额，行标记为来自总体预算（istotal）
     */
    public static void dealCtrlDetailToTree(DynamicObjectCollection rows, long projectId, String sourceType) {
        QFilter filter = new QFilter("tproject", "=", projectId);
        filter.and("tbudgettype", "=", sourceType);
        // One record is read for the project and type; with none, rows is left unchanged.
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle(TOTALCTRL, new QFilter[]{filter});
        if (ctrl == null) {
            return;
        }
        // rowByBudget finds the row made for a budget item id; budgetByRow keeps each new row's
        // item for the parent pass.
        Map<String, DynamicObject> rowByBudget = new HashMap<>(16);
        Map<DynamicObject, DynamicObject> budgetByRow = new HashMap<>(16);
        for (DynamicObject detail : ctrl.getDynamicObjectCollection(DETAIL)) {
            DynamicObject budget = detail.getDynamicObject("budget");
            if (budget == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            // The row needs a fresh id now so that child rows can point their pid at it.
            row.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
            row.set("budgetitemname", budget.getString("name"));
            row.set("budgetitemnum", budget.getString("number"));
            row.set("budgetitem", budget.get("budgetitem"));
            row.set("projectbudgetitem", budget);
            row.set("budgetamount", detail.getBigDecimal("sumbudamt"));
            row.set("istotal", true);
            rows.add(row);
            rowByBudget.put(budget.getPkValue().toString(), row);
            budgetByRow.put(row, budget);
        }
        // Parents are linked in a second pass, after every row exists, so a child detail listed
        // before its parent still finds it.
        budgetByRow.forEach((row, budget) -> {
            DynamicObject parent = budget.getDynamicObject("parent");
            DynamicObject parentRow = parent == null ? null : rowByBudget.get(parent.getPkValue().toString());
            // An item whose parent has no detail here becomes a root with pid 0. Rows already in
            // the collection are never chosen as parents.
            row.set("pid", parentRow == null ? 0L : parentRow.getPkValue());
        });
    }

    /**
     * 把上一张单据的金额带到对应行（同一项目预算项，无项目预算项时同名）：新增时作为参照阶段金额（siamount，
     * ispres），调整时作为上版本金额（viamount，isprev）
     */
    public static void synCtrlDetailToBill(DynamicObjectCollection rows, DynamicObjectCollection lastRows, boolean isAdjust) {
        // When two previous rows share a key, the later one wins.
        Map<String, DynamicObject> lastByKey = new HashMap<>(16);
        for (DynamicObject last : lastRows) {
            lastByKey.put(matchKey(last), last);
        }
        for (DynamicObject row : rows) {
            DynamicObject last = lastByKey.get(matchKey(row));
            if (last == null) {
                continue;
            }
            BigDecimal amount = last.getBigDecimal("budgetamount");
            // Example: with isAdjust true, a matching row gets viamount equal to the previous
            // budgetamount and isprev set to true. With isAdjust false it gets siamount and ispres
            // instead.
            row.set(isAdjust ? "viamount" : "siamount", amount);
            row.set(isAdjust ? "isprev" : "ispres", true);
        }
    }

    private static String matchKey(DynamicObject row) {
        DynamicObject budget = row.getDynamicObject("projectbudgetitem");
        // The B and N prefixes keep an item-id key from ever equalling a name key. Rows with no
        // item match by budgetitemname alone.
        return budget != null ? "B" + budget.getPkValue() : "N" + row.getString("budgetitemname");
    }

    /**
     * 项目的预算控制方式：取项目已审核立项上的控制方式，未设置时按年度控制
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        QFilter filter = new QFilter("pro", "=", project.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "probudgetctrl", new QFilter[]{filter});
        // Null when the project has no checked initiation bill; then no constant matches and the
        // year-budget default applies.
        String value = approval == null ? null : approval.getString("probudgetctrl");
        for (ProBudgetCtrlEnums type : ProBudgetCtrlEnums.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ProBudgetCtrlEnums.CTRL_YEARBUDGET;
    }
}
