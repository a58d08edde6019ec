/*
 * Prepares the control-info entry (controlinfoentry) of an approval-amount change form.
 * setFieldMustInputAndDateMask uses the split type code to choose which item column is required
 * and which date mask the period column gets. setControlInfoEntry replaces every entry row with
 * the approval's control rows for the form's year and works out each row's share of the total. The
 * private yearOf compares dates by calendar year only.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;

/**
 * 立项金额变更工具
 */
public class ApprovalAmtModifyHelper {

    /**
     * 按拆分方式设置控制信息分录的必录列及承担期间的日期格式：
     * 按预算项金额分摊时预算项名称必录，按汇总拆分时预算项必录；按总金额拆分期间为年，其余为年月。
     */
    public static void setFieldMustInputAndDateMask(String splitType, IFormView view) {
        ((FieldEdit) view.getControl("ctrloutitem")).setMustInput(SplitTypeEnum.SUMSPLIT.getValue().equals(splitType));
        ((FieldEdit) view.getControl("ctrloutitemname")).setMustInput(SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType));
        // Mask by code: TOTALAMTSPLIT gives year only, BUDGETAMTSPLIT or SUMSPLIT give year and
        // month, and any other value, null included, gives null.
        String mask = SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType) ? "YYYY"
                : SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType) ? "YYYY-MM" : null;
        // With no mask the client column editor is left alone, so its earlier mask stays in
        // effect.
        if (mask != null) {
            IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            proxy.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[]{"undertakeperiod", "mask", mask});
        }
    }

    /**
     * 以立项单中单据年度（无年度时不限）的控制信息重建控制信息分录：行标为非手工增加，关键列锁定，
     * 变更前后承担金额相同，承担比例为各行占合计的百分比。
     */
    public static void setControlInfoEntry(DynamicObject approval, IDataModel model, IFormView view) {
        // Clearing first stops a repeated call from appending a second copy of the rows.
        model.deleteEntryData("controlinfoentry");
        Date year = (Date) model.getValue("year");
        // When the form has a year, rows whose ctrlperiod is null or in another calendar year are
        // dropped; with no year every row is kept.
        List<DynamicObject> rows = approval.getDynamicObjectCollection("controlentry").stream()
                .filter(row -> year == null || (row.getDate("ctrlperiod") != null && yearOf(row.getDate("ctrlperiod")) == yearOf(year)))
                .collect(Collectors.toList());
        BigDecimal sum = rows.stream().map(row -> row.getBigDecimal("ctrlamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Creating all rows in one batch makes entry index i match element i of the filtered list
        // in the loop.
        model.batchCreateNewEntryRow("controlinfoentry", rows.size());
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal amount = row.getBigDecimal("ctrlamount");
            model.setValue("ctrloutitem", row.get("ctrlitem"), i);
            model.setValue("ctrloutitemname", row.get("ctrlitemname"), i);
            model.setValue("undertakeorg", row.get("ctrlorg"), i);
            model.setValue("undertakeperiod", row.get("ctrlperiod"), i);
            model.setValue("entryproname", row.get("ctrlproname"), i);
            model.setValue("undertakeamt", amount, i);
            model.setValue("afterundertakeamt", amount, i);
            if (sum.compareTo(BigDecimal.ZERO) > 0) {
                // The ratio is amount/sum rounded HALF_UP to four places, then times 100. For
                // example, 30 of 100 gives 30.0000, while three rows of 1 each give 33.3300 and
                // add up to 99.99. With a zero or negative total the ratio is not set.
                model.setValue("undertakeratio", amount.divide(sum, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)), i);
            }
            model.setValue("isentryadd", false, i);
            // Only the five copied identity columns are locked on row i; the amount and ratio
            // columns stay out of this list.
            view.setEnable(false, i, "ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod", "entryproname");
        }
        model.endInit();
        view.updateView("controlinfoentry");
    }

    /**
     * Uses the default time zone's calendar, so a date near a year boundary is placed by that
     * zone.
     */
    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
