/*
 * Fills a read-only detail form for one project budget item, whose id arrives in the custom
 * parameter "budgetId". beforeBindData loads the item and copies its header fields. If the item
 * has a project, it fetches the total and yearly control records for that item and project, then
 * calls loadBaseInfo, loadMonitorData and loadPerformData in that order. The order matters because
 * later steps read back model values such as project, siamount and budgetamount that earlier steps
 * wrote. The execution grid is rebuilt newest first, and clicking a bill number in it opens the
 * source bill for viewing.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

/**
 * 功能描述：项目预算项明细
 */
public class BudgetDetailFormPlugin extends AbstractPmasFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid that holds execution records. It is used both to register the
     * hyperlink listener and to rebuild the rows.
     */
    private static final String ENTRY_PERFORMENTRY = "performentry";
    // 项目预算项传入ID
    private static final String PARAM_BUDGETID = "budgetId";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes hyperlink clicks from this grid's columns to hyperLinkClick
        // below.
        EntryGrid entryentity = this.getControl(ENTRY_PERFORMENTRY);
        entryentity.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller must pass a Long. A value of 0 is treated the same as a missing id.
        Long budgetId = (Long)this.getView().getFormShowParameter().getCustomParam(PARAM_BUDGETID);
        if (budgetId == null || budgetId == 0L){
            // The return leaves the form unbound, with only this error shown.
            this.getView().showErrorNotification(ResManager.loadKDString("项目预算项传入ID为空，请检查。", "BudgetDetailFormPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
            return;
        }
        //根据项目预算项id获取数据
        DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(budgetId, "pmas_projectbudget");
        // If no budget item is found, the form stays empty and no message is shown.
        if (null != proBudget){
            this.getModel().setValue("number",proBudget.get("number"));
            this.getModel().setValue("name",proBudget.get("name"));
            this.getModel().setValue("sourcetype",proBudget.get("sourcetype"));
            DynamicObject project = proBudget.getDynamicObject("project");
            // The project is written into the model here because loadMonitorData reads it back
            // from the model rather than taking it as a parameter.
            this.getModel().setValue("project", project);
            // 控制项目
            if (project != null){
                // 查询总预控数据（全预算控制方式）
                DynamicObject tBudgetControl = getTotalBudgetControl(project.getPkValue(),budgetId);
                // 查询年度预控数据（按年控制方式）
                DynamicObject yBudgetControl = getYearBudgetControl(project.getPkValue(),budgetId);
                // 一、加载基本信息
                this.loadBaseInfo(budgetId, project.getPkValue(), tBudgetControl);
                // 二、加载监控数据
                this.loadMonitorData(tBudgetControl, yBudgetControl);
                // 三、加载明细的费用执行数据
                this.loadPerformData(budgetId);
            }
        }
    }

    /***
     * 加载基本信息
     * 根据预算项id带出对应数据
     * @param budgetId 预算项id
     * @param projectId 项目id
     * @param tBudgetControl 总预控数据
     */
    protected void loadBaseInfo(Long budgetId, Object projectId, DynamicObject tBudgetControl){
        // 根据项目带出预算
        QFilter qFilter = new QFilter("project","=",projectId);
        // Restricts the lookup to the project's valid total budget, so loadSingle yields that one
        // record.
        qFilter.and(new QFilter("isvalid","=",true));
        DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget",new QFilter[]{qFilter});
        if (totalBudget != null){
            this.getModel().setValue("budgetstage", totalBudget.get("budgetstage"));
            this.getModel().setValue("currency", totalBudget.get("currency"));

            // 批复数和调整数带出对应预算项对应数据
            DynamicObjectCollection budgetEntries = totalBudget.getDynamicObjectCollection("treeentryentity");
            // Every tree entry is scanned. If several entries point to the same budget item, the
            // values of the last one win.
            for (DynamicObject budgetEntry : budgetEntries) {
                DynamicObject proBudget = budgetEntry.getDynamicObject("projectbudgetitem");
                // equals on a Long matches only when the entry's primary key is also a Long with
                // the same value.
                if (proBudget != null && budgetId.equals(proBudget.getPkValue())){
                    this.getModel().setValue("viamount", budgetEntry.get("viamount"));
                    this.getModel().setValue("budgetamount",budgetEntry.get("budgetamount"));
                    this.getModel().setValue("vichangeamount",budgetEntry.get("vichangeamount"));
                    this.getModel().setValue("budgetitem",budgetEntry.get("budgetitem"));
                    // The form's description comes from the entry-level field descriptionentry,
                    // not from the header.
                    this.getModel().setValue("description",budgetEntry.get("descriptionentry"));
                }
            }
        }
        // 预控数据带出占用、执行和剩余
        if (tBudgetControl != null){
            // 总控制项预算项占用
            this.getModel().setValue("occupyamt",tBudgetControl.getBigDecimal("occupyamt"));
            // 总控制项预算项执行
            this.getModel().setValue("performamt",tBudgetControl.getBigDecimal("usageamt"));
            // 总经费投资总额
            this.getModel().setValue("siamount",tBudgetControl.getBigDecimal("sumbudamt"));
            //计算剩余
            BigDecimal budgetAmount = (BigDecimal)this.getModel().getValue("budgetamount");
            // Remaining equals the approved budgetamount minus the executed usage; the occupied
            // amount is not subtracted. This relies on budgetamount having been set by the entry
            // loop above. Example: budget 1000, usage 250 gives 750.
            BigDecimal remainAmt = budgetAmount.subtract(tBudgetControl.getBigDecimal("usageamt"));
            this.getModel().setValue("remainamt",remainAmt);
            //计算剩余率（剩余/预算）（只有预算大于零时，才计算）
            if (budgetAmount.compareTo(BigDecimal.ZERO) > 0){
                // Scale 10 with HALF_UP keeps the division from failing on non-terminating
                // results. Example: 750 / 1000 = 0.7500000000, times 100 gives 75. When the budget
                // is zero or negative, remainrate is left unset.
                this.getModel().setValue("remainrate",remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)));
            }
        }
    }

    /***
     * 加载监控数据
     * @param tBudgetControl 总预控数据
     * @param yBudgetControl 年度预控数据
     */
    protected void loadMonitorData(DynamicObject tBudgetControl, DynamicObject yBudgetControl){
        // Reads back the project that beforeBindData put into the model.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project != null){
            // 查询当前项目的控制方式
            ProBudgetCtrlEnums budgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(project);
            // Stores the project's control mode so the form shows which branch below was applied.
            this.getModel().setValue("probudgetctrl",budgetControlType.getValue());
            // 设置监控数据
            if (yBudgetControl != null){
                // The yearly budget and yearly usage are shown whenever a yearly record exists,
                // whatever the control mode.
                this.getModel().setValue("budgetamt",yBudgetControl.getBigDecimal("budgetamt"));
                this.getModel().setValue("yearperformamt",yBudgetControl.getBigDecimal("usageamt"));
            }
            // Each control mode uses a different base for the remind and control amounts. Yearly
            // mode uses budgetamt from the yearly record, overall mode uses siamount, and
            // summed-yearly mode uses the item's budgetamount.
            if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())){
                // 按照年度控制
                if (yBudgetControl != null){
                    BigDecimal budgetAmt = (BigDecimal) this.getModel().getValue("budgetamt");
                    BigDecimal remindRate = yBudgetControl.getBigDecimal("remindrate");
                    BigDecimal controlRate = yBudgetControl.getBigDecimal("controlrate");
                    this.getModel().setValue("remindrate",yBudgetControl.getBigDecimal("remindrate"));
                    this.getModel().setValue("controlrate",yBudgetControl.getBigDecimal("controlrate"));
                    // Converts a percentage rate into an amount. Dividing by 100 always
                    // terminates, so no scale is needed. Example: budgetAmt 2000 and remindRate 80
                    // give 2000 × 0.8 = 1600. A rate of zero or less yields zero.
                    this.getModel().setValue("remindamt",(remindRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",(controlRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                }
            }else if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(budgetControlType.getValue())){
                // 按照全预算控制
                if (tBudgetControl != null){
                    // siamount was set by loadBaseInfo from the total control record's sumbudamt.
                    BigDecimal budgetAmt = (BigDecimal)this.getModel().getValue("siamount");
                    BigDecimal remindRate = tBudgetControl.getBigDecimal("remindrate");  // 提醒比例
                    BigDecimal controlRate = tBudgetControl.getBigDecimal("controlrate");  // 控制比例
                    this.getModel().setValue("remindrate",remindRate);
                    this.getModel().setValue("controlrate",controlRate);
                    this.getModel().setValue("remindamt",(remindRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",(controlRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                }
            }else if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(budgetControlType.getValue())){
                // 按照汇总年度控制
                if (tBudgetControl != null){
                    // budgetamount comes from the total budget entry that matched this item in
                    // loadBaseInfo.
                    BigDecimal budgetAmt = (BigDecimal)this.getModel().getValue("budgetamount");
                    BigDecimal remindRate = tBudgetControl.getBigDecimal("remindrate");  // 提醒比例
                    BigDecimal controlRate = tBudgetControl.getBigDecimal("controlrate");  // 控制比例
                    this.getModel().setValue("remindrate",remindRate);
                    this.getModel().setValue("controlrate",controlRate);
                    this.getModel().setValue("remindamt",(remindRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",(controlRate.compareTo(BigDecimal.ZERO) > 0)?budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100L))):BigDecimal.ZERO);
                }
            }
        }
    }

    /***
     * 加载明细的费用执行数据
     * @param budgetId 预算id
     */
    protected void loadPerformData(Object budgetId){
        // Clears existing rows first, so calling this again does not duplicate records.
        this.getModel().deleteEntryData(ENTRY_PERFORMENTRY);
        DynamicObjectCollection performEntry = this.getModel().getEntryEntity(ENTRY_PERFORMENTRY);
        //查询条件
        QFilter qFilter = new QFilter("probudget","=",budgetId);
        // Only effective execution records are listed.
        qFilter.and(new QFilter("iseffect","=",Boolean.TRUE));
        // 查询执行记录
        String selectProperties = String.join(",","optype","opaction","bizbillname","bizbillmark","billno","billname","oriamount","oricurrency","currency","amount","bizuser","optime","billid");
        // Sorted by operation time, newest first, so the grid shows the latest activity at the
        // top.
        DynamicObject[] performRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord", selectProperties, new QFilter[]{qFilter}, "optime desc");
        for (DynamicObject performRecord : performRecords) {
            // Each row is created with the grid's own entry type, so the set calls below use the
            // grid's field keys.
            DynamicObject newEntry = new DynamicObject(performEntry.getDynamicObjectType());
            newEntry.set("optype", performRecord.getString("optype")); // 业务过程
            newEntry.set("opaction", performRecord.getString("opaction")); // 操作动作
            // The business bill mark is stored as the row's bill type; hyperLinkClick later uses
            // it as the form id to open.
            newEntry.set("entrybilltype", performRecord.getString("bizbillmark")); // 单据类型
            newEntry.set("entrybilltypename", performRecord.getString("bizbillname")); // 单据类型名称
            newEntry.set("entrybillno", performRecord.getString("billno")); // 单据编号
            newEntry.set("entrybillname", performRecord.getString("billname")); // 单据名称
            newEntry.set("oricurrency", performRecord.getDynamicObject("oricurrency")); // 原币币别
            newEntry.set("oriamount", performRecord.getBigDecimal("oriamount")); // 原币金额
            newEntry.set("entrycurrency", performRecord.getDynamicObject("currency")); // 控制币别
            newEntry.set("entryamount", performRecord.getBigDecimal("amount")); // 控制金额
            newEntry.set("billoperator", performRecord.getDynamicObject("bizuser")); // 操作人员
            newEntry.set("billoperadate", performRecord.getDate("optime")); // 操作时间
            // This id becomes the primary key that hyperLinkClick passes to the bill form.
            newEntry.set("entrybillid", performRecord.getLong("billid")); // 单据id(动态关联需要传递单据id)
            performEntry.add(newEntry);
        }
        // Pushes the rebuilt rows into the model cache, then redraws only the grid.
        this.getModel().updateEntryCache(performEntry);
        this.getView().updateView(ENTRY_PERFORMENTRY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("refresh", operateKey)) {
            // Refresh only redraws the view; it does not rerun the data loading done in
            // beforeBindData.
            this.getView().updateView();
        } else if (StringUtils.equals("close", operateKey)) {
            // Close is forwarded to the parent view, which does the closing.
            this.getView().getParentView().invokeOperation("close");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 动态关联单据号
        String fieldName = event.getFieldName();
        // rowIndex points into the same collection that loadPerformData filled, so row order
        // matches the grid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_PERFORMENTRY);
        int rowIndex = event.getRowIndex();
        // Only the bill-number column acts as a link; clicks on other fields are ignored.
        if ("entrybillno".equals(fieldName)){
            BillShowParameter showParameter = new BillShowParameter();
            // The row's stored bill id and bill type decide which document opens. It opens modally
            // and in view-only status.
            showParameter.setPkId(entryEntity.get(rowIndex).get("entrybillid"));
            showParameter.setFormId(entryEntity.get(rowIndex).getString("entrybilltype"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查询总预控数据（全预算控制方式）
     * 根据项目和预算信息
     * @param projectId 项目id
     * @param budgetId 项目预算项id
     * @return 总预控数据
     */
    private DynamicObject getTotalBudgetControl(Object projectId, Long budgetId){
        // The total and yearly lookups differ only in their entity. Both filter on budget item and
        // project, and callers check for a null result.
        QFilter qFilter = new QFilter("budget","=",budgetId);
        qFilter.and("project","=",projectId);
        return  BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail",new QFilter[]{qFilter});
    }

    /**
     * 查询年度预控数据（按年控制方式）
     * 根据项目和预算信息
     * @param projectId 项目id
     * @param budgetId 项目预算项id
     * @return 年度预控数据
     */
    private DynamicObject getYearBudgetControl(Object projectId, Long budgetId){
        QFilter qFilter = new QFilter("budget","=",budgetId);
        qFilter.and("project","=",projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail",new QFilter[]{qFilter});
    }

}
