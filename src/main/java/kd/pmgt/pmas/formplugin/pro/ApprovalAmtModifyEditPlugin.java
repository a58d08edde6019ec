/*
 * Drives the edit form of a bill that adjusts a project's approved amounts. Binding the data
 * defaults and bounds the year and can prefill org and project from the form's custom parameters.
 * Choosing a project or year reloads header amounts, external budgets, fund-source rows and
 * control-info rows from the project's approval record and related budget records. Edits to the
 * amount columns recompute scales, ratios and totals. Whether "afterproamt" and "afterproyearamt"
 * can be edited follows whether "fundsourceentry" has rows, and is reset after deletes, new rows,
 * clearing and reloading.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TextHelper;

/**
 * @Description 立项金额调整单表单插件
 */
public class ApprovalAmtModifyEditPlugin extends AbstractPmasBillPlugin {

    /**
     * Operation key that afterDoOperation matches in order to open the available-balance form for
     * the current bill.
     */
    private static final String OPERATE_VIEW_BUDGET_BALANCE = "viewbudgetbalance";

    /**
     * When no year is bound, it defaults to now. The year picker is bounded by passing the start
     * of the current year to DateUtil with (false, 1) for the minimum and (true, 3) for the
     * maximum.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object year = getModel().getValue("year");
        if(year == null){
            getModel().setValue("year",new Date());
        }
        //年份控件设置控件
        DateEdit yearEdit = (DateEdit)getView().getControl("year");
        Date initDate = DateUtil.getYearStartTime(new Date());
        yearEdit.setMinDate(DateUtil.getBeforeOrNextYearDate(initDate, false, 1));
        yearEdit.setMaxDate(DateUtil.getBeforeOrNextYearDate(initDate, true, 3));

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String projectId = (String) formShowParameter.getCustomParam("projectId");//查询参数项目id
        String orgId = (String) formShowParameter.getCustomParam("orgId");//查询参数组织id

        //项目id不为空已立项
        boolean projectStatus = StringUtils.isNotEmpty(projectId) && QueryServiceHelper.exists("bd_project", projectId);
        if(projectStatus) {
        	if(StringUtils.isNotEmpty(orgId)) {
        		// Org is set in init mode. Project is then set outside it, so propertyChanged
        		// reaches projectChanged and the approval data for that project is loaded.
        		getModel().beginInit();
        		getModel().setValue("org", Long.parseLong(orgId));
        		getModel().endInit();
        	}
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,"bd_project");
            getModel().setValue("project", project);
        }

        setViewEvents();
    }

    /**
     * Reapplies view state from the current data: amounts are locked when fund-source rows exist,
     * and the helper applies required fields and masks for the split type. Control-info rows whose
     * isentryadd is false get their identifying columns locked.
     */
    protected void setViewEvents()
    {
        int rowSize = this.getModel().getEntryRowCount("fundsourceentry");
        if(rowSize > 0){
            setAmountEnable(false);
        }

        String splitType = (String) this.getModel().getValue("splittype");
        ApprovalAmtModifyHelper.setFieldMustInputAndDateMask(splitType,this.getView());


        // setEnable addresses a row by index, so rowIndex must advance for every row, locked or
        // not, to stay aligned with controlEntries.
        int rowIndex = 0;
        DynamicObjectCollection controlEntries = this.getModel().getEntryEntity("controlinfoentry");
        for(DynamicObject controlInfo : controlEntries){
            boolean isentryadd = controlInfo.getBoolean("isentryadd");
            if(!isentryadd){
                this.getView().setEnable(false, rowIndex, "ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod", "entryproname");
            }
            rowIndex++;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addcontrolinfoentry":
                String controlMode = (String) getModel().getValue("splittype");
                // The comparison ignores case, so any casing of the BUDGETAMTSPLIT value blocks
                // adding a control row.
                if(SplitTypeEnum.BUDGETAMTSPLIT.getValue().equalsIgnoreCase(controlMode)){
                    getView().showTipNotification(ResManager.loadKDString("控制方式为按预算项金额分摊时，不能新增预算项。", "ApprovalAmtModifyEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "deletecontrolinfoentry": //非手工增加的行不可删除
                // -1 means no current row; nothing is checked then and the delete is not
                // cancelled. The inner break leaves the switch once the delete is cancelled.
                int rowIndex = getModel().getEntryCurrentRowIndex("controlinfoentry");
                if(rowIndex != -1) {
                    DynamicObject row = getModel().getEntryRowEntity("controlinfoentry", rowIndex);
                    if(row != null) {
                        Boolean isentryadd = row.getBoolean("isentryadd");
                        if(!isentryadd) {
                            getView().showTipNotification(ResManager.loadKDString("只能删除手工增加的行，不能删除老数据，建议将“变更后承担金额”设置为0。", "ApprovalAmtModifyEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                    }	
                }
                break;
            case "viewkanban":
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                if(project == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyEditPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The kanban needs the project's approval record. If none matches the project, no
                // form opens, yet the operation is not cancelled.
                QFilter qFilter = new QFilter("pro", "=", project.getPkValue());
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] { qFilter });

                if(projectApproval!= null) {
                    final Map<Object, Object> customMap = new HashMap<>(10);
                    customMap.put("proAppId", projectApproval.getPkValue());
                    Map<String, Object> map = new HashMap<>();
                    map.put("formId", "pmba_projectkanban");
                    map.put("customParams", customMap);
                    FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // After a delete, amounts are re-enabled only when no fund-source row is left.
                // Scales, afterproamt and afterproyearamt are then recomputed from the remaining
                // rows.
                int rowSize = this.getModel().getEntryRowCount("fundsourceentry");
                if(rowSize == 0){
                    setAmountEnable(true);
                }
                setFundSourceEntryScale();
                sumToProYearAmount();
                break;
            case "newentry":
                // Adding any fund-source row locks the header amounts, because they are now
                // derived from the rows.
                rowSize = this.getModel().getEntryRowCount("fundsourceentry");
                if(rowSize > 0){
                    setAmountEnable(false);
                }
                break;
            case OPERATE_VIEW_BUDGET_BALANCE:
                // The bill's primary key is passed as the string pkId to the balance form, which
                // opens modally.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "eb_bgavailbalance");
                paramMap.put("pkId", pkValue.toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
        }
    }

    /**
     * Validates a new "modifybillno" before it is posted; cancelling with updateView restores the
     * old value on screen.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        Object newValue = e.getValue();
        switch (property) {
            case "modifybillno":
                if(newValue != null){
                    //满足项目受企业预算控制方式为受控，立项编码变更不能包含中文。
                    String budgetControlMode = (String)this.getModel().getValue("budgetcontrolmode");
                    // The Chinese-character check runs unless budgetcontrolmode equals the
                    // NOTCONTROL value. Both checks run in turn, so a code that fails both shows
                    // two tips.
                    if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                        if(TextHelper.containChinese((String)newValue)) {
                            getView().showTipNotification(ResManager.loadKDString("项目受企业预算控制方式为受控时，立项编码变更不能包含中文。", "ApprovalAmtModifyEditPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                            e.setCancel(true);
                            getView().updateView(property);
                        }
                    }

                    //项目立项编码不能重复
                    String newBillNo = (String)newValue;
                    // A code found in project approvals or in projects is rejected.
                    boolean isExists = QueryServiceHelper.exists("pmas_pro_approval",
                            new QFilter[]{new QFilter("billno", "=", newBillNo)});
                    // The project lookup by "number" is skipped once the code is already found
                    // among approval bills.
                    if(!isExists) {
                        isExists = QueryServiceHelper.exists("bd_project",
                                new QFilter[]{new QFilter("number", "=", newBillNo)});
                    }
                    if(isExists) {
                        getView().showTipNotification(ResManager.loadKDString("项目立项单或项目已存在该编码，请重新修改。", "ApprovalAmtModifyEditPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
                        e.setCancel(true);
                        getView().updateView(property);
                    }

                }
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, for its row index and new value.
        ChangeData changeSet = e.getChangeSet()[0];

        int rowIndex = changeSet.getRowIndex();
        String name = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        switch (name) {
            case "project":
                projectChanged(newValue);
                break;
            case "fundsumamount":
                setFundSourceEntryScale();
                break;
            case "fundamount":
                sumToProYearAmount();
                break;
            case "afterundertakeamt":
                // The difference is the new amount minus the old. Example: undertakeamt 100 and
                // afterundertakeamt 150 give 50; clearing the new amount treats it as 0 and gives
                // -100.
                BigDecimal afterUnderTakeAmt = newValue != null ? (BigDecimal)newValue :BigDecimal.ZERO;
                BigDecimal underTakeAmt = (BigDecimal)getModel().getValue("undertakeamt", rowIndex);
                getModel().setValue("differundertakeamt", afterUnderTakeAmt.subtract(underTakeAmt), rowIndex);

                //计算承担比例
                DynamicObjectCollection controlEntries = this.getModel().getEntryEntity("controlinfoentry");
                // Each row's ratio is its afterundertakeamt divided by the column total, rounded
                // HALF_UP to 4 places, then times 100. Example: rows 1 and 2 give a total of 3, so
                // 0.3333 becomes 33.3300 and 0.6667 becomes 66.6700. When the total is zero or
                // negative, ratios are left as they were.
                BigDecimal sumAmount =  controlEntries.stream().map(obj -> obj.getBigDecimal("afterundertakeamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if(sumAmount.compareTo(BigDecimal.ZERO) > 0){
                    for (DynamicObject entry : controlEntries) {
                        BigDecimal afterUnderTakeAmount = entry.getBigDecimal("afterundertakeamt");
                        entry.set("undertakeratio",afterUnderTakeAmount.divide(sumAmount, 4, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.valueOf(100)));
                    }
                    // The ratios were set directly on the row objects, so the model cache and the
                    // grid are refreshed to take them up.
                    this.getModel().updateEntryCache(controlEntries);
                    getView().updateView("controlinfoentry");
                }
                break;
            case "splittype":
                String splitType = (String) this.getModel().getValue("splittype");
                // TOTALAMTSPLIT gives a year-only period mask, and BUDGETAMTSPLIT or SUMSPLIT
                // gives year-month. Any other value leaves the mask unchanged.
                if(SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)){
                    setDateMask("YYYY");
                }else if(SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)
                        || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)){
                    setDateMask("YYYY-MM");
                }
                break;
            case "year":
                changeYear(newValue);
                break;
            default:
        }
    }

    /**
     * Writes the sum of fundamount over all fund-source rows into afterproyearamt; with no rows it
     * writes zero. Example: rows of 200 and 300 give 500.
     */
    protected void sumToProYearAmount()
    {
        DynamicObjectCollection fundSourceEntry = this.getModel().getEntryEntity("fundsourceentry");
        BigDecimal sumAmount = fundSourceEntry.stream().map(obj -> obj.getBigDecimal("fundamount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        this.getModel().setValue("afterproyearamt", sumAmount);
    }

    /**
     * Clearing the project removes all three entries and unlocks the amounts. Choosing one first
     * rejects it when another unchecked bill exists for the same project, or when the project has
     * no approval record.
     */
    protected void projectChanged(Object newValue){
        if(newValue == null){
            getModel().deleteEntryData("fundsourceentry");
            getModel().deleteEntryData("controlinfoentry");
            getModel().deleteEntryData("realbudgetentry");
            this.setAmountEnable(true);
        }else {
            DynamicObject project = (DynamicObject) newValue ;
            QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());
            QFilter billStatusQFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
            // Finds one bill for this project whose status is not CHECKED. The current bill itself
            // is excluded by comparing its primary key with the id found.
            DynamicObject sameProBill = QueryServiceHelper.queryOne("pmas_approval_amtmodify", "id", new QFilter[] { projectQFilter, billStatusQFilter });
            if(sameProBill != null && !this.getModel().getDataEntity().getPkValue().equals(sameProBill.get("id"))){
                // Clearing the project goes through setValue outside init mode, so propertyChanged
                // runs projectChanged with null and the entries are emptied as well.
                getModel().setValue("project",null);
                getView().showTipNotification(ResManager.loadKDString("存在相同项目且未审核的立项金额调整单，请前往处理。", "ApprovalAmtModifyEditPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
            } else {
                QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
                if(!QueryServiceHelper.exists("pmas_pro_approval", new QFilter[] { proQFilter })){
                    getModel().setValue("project",null);
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择项目立项的项目。", "ApprovalAmtModifyEditPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
                }else{
                    // Header fields are copied from the approval record. The split type assignment
                    // also reaches propertyChanged, which updates the period mask.
                    DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] { proQFilter });
                    getModel().setValue("kind",approval.get("kind"));
                    
                    getModel().setValue("modifybillno", approval.get("billno"));
                    getModel().setValue("modifyname", approval.get("billname"));
                    
                    getModel().setValue("currency", approval.get("currencyfield"));  //币别
                    getModel().setValue("projectbugamt", approval.get("projcetbugamt"));  //已立项预算金额
                    getModel().setValue("afterproamt", approval.get("projcetbugamt"));    // 变更后立项预算金额
                    getModel().setValue("budgetcontrolmode",approval.get("budgetcontrolmode"));
                    getModel().setValue("splittype", approval.get("splittype"));
                    getModel().setValue("projectapplydate",approval.get("projectapplydate"));  //立项申请时间
                    // Order matters: setSourceEntry runs after the year amount is set. When
                    // fund-source rows are found, it overwrites projectbugamt, proyearbudgetamt,
                    // afterproamt and afterproyearamt with row totals.
                    setProYearAmtByYear(project); //根据年份设置 年度预算和变更后年度预算
                    setOutBudgetAmount(project);  //外部年度预算

                    //资金来源分录
                    setSourceEntry(project);

                    //控制信息分录
                    ApprovalAmtModifyHelper.setControlInfoEntry(approval,this.getModel(),this.getView());
                }
            }
        }
    }

    /**
     * A cleared year empties the three entries and zeroes both year amounts. A year chosen without
     * a project is reset to null, which re-enters this method with null. Otherwise every
     * year-dependent value is reloaded.
     */
    private void changeYear(Object newValue){
        if(newValue == null){
            getModel().deleteEntryData("fundsourceentry");
            getModel().deleteEntryData("controlinfoentry");
            getModel().deleteEntryData("realbudgetentry");

            getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);  //年度预算
            getModel().setValue("afterproyearamt", BigDecimal.ZERO);    // 变更后年度预算金额
            this.setAmountEnable(true);
        }else {
            Object projectObj = this.getModel().getValue("project");
            if(projectObj == null){
                this.getModel().setValue("year", null);
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyEditPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
            }else{
                DynamicObject project = (DynamicObject) projectObj;
                setProYearAmtByYear(project); //根据年份设置 年度预算和变更后年度预算
                setOutBudgetAmount(project);  //外部年度预算

                //资金来源分录
                setSourceEntry(project);

                //控制信息分录
                QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
                DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] { proQFilter });
			    // The approval record may be missing here; the control-info rows are then left as
			    // they are.
			    if(approval != null){
			        ApprovalAmtModifyHelper.setControlInfoEntry(approval,this.getModel(),this.getView());
                }
            }
        }
    }

    /**
     * Without a year the amount is zero. Both the original and the after-change year amounts get
     * the same value, so their difference starts at zero.
     */
    protected void  setProYearAmtByYear(DynamicObject project)
    {
        BigDecimal proYearAmt = BigDecimal.ZERO;
        Object year = this.getModel().getValue("year");
        if(year != null ) {
            ProjectInitiationHelper helper = new ProjectInitiationHelper();
            proYearAmt = helper.obtainLastApprovalAmt((Date)year,project);
        }
        getModel().setValue("proyearbudgetamt", proYearAmt);  //年度预算
        getModel().setValue("afterproyearamt", proYearAmt);    // 变更后年度预算金额
    }

    /**
     * Looks up records for the project with isvalid true. A missing TOTAL record leaves
     * prooutbudgetsumamt unchanged, while a missing OUT record sets outamount to zero.
     */
    protected void setOutBudgetAmount(DynamicObject project)
    {
        // 设置外部总预算

        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("isvalid", "=", true));
        QFilter typeFilter =  new QFilter("sourcetype","=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget","totalamount", new QFilter[] {proFilter, typeFilter});
        if(totalBudget != null)
        {
            getModel().setValue("prooutbudgetsumamt", totalBudget.get("totalamount"));
        }

        // 外部年度预算
        typeFilter =  new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Object year = this.getModel().getValue("year");
        if(year != null) {
            Date curYear = (Date)year;
            // The calendar year is taken in the system default time zone and compared with
            // YEAR(year) in the query.
            int curYearInt = curYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            typeFilter.and("YEAR(year)", "=", curYearInt);
        }
        DynamicObject outBudget = BusinessDataServiceHelper.loadSingle("pmas_outbudget","totalamount",new QFilter[] {proFilter, typeFilter});
        if(outBudget != null)
        {
            getModel().setValue("outamount", outBudget.get("totalamount"));
        }else{
            getModel().setValue("outamount", BigDecimal.ZERO);
        }
    }

    /**
     * Rebuilds fund-source rows from the valid fund-source record for the project and year, and
     * derives the header totals from them.
     */
    protected void setSourceEntry(DynamicObject project)
    {
        QFilter projectFilter =  new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));

        Object year = this.getModel().getValue("year");
        if(year != null) {
            Date curYear = (Date)year;
            int curYearInt = curYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }

        //立项资金来源
        boolean setSourceYAmtToZero = false;
        DynamicObject  fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[] {projectFilter});
        if(fundSource!= null) {
            DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
            if(fundEntry != null && fundEntry.size() > 0){
                // Rows are rebuilt by index: all are deleted, the same number are created, and
                // they are filled in init mode. This keeps the fundsumamount and fundamount
                // handlers from running per cell; the totals are computed in this loop instead.
                this.getModel().deleteEntryData("fundsourceentry"); //清空资金来源分录
                this.getModel().batchCreateNewEntryRow("fundsourceentry", fundEntry.size());  //按资金来源行数新增行
                BigDecimal sumAmount = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                getModel().beginInit();
                for (int i = 0; i < fundEntry.size(); i++) {
                    DynamicObject fundObject = fundEntry.get(i);
                    this.getModel().setValue("fundsourcetype", fundObject.get("sourcetype"), i);
                    this.getModel().setValue("fundformofinvest", fundObject.get("formofinvest"), i);
                    this.getModel().setValue("fundsumamount", fundObject.get("amount"), i);
                    this.getModel().setValue("fundamount", fundObject.get("currententryamt"), i);
                    this.getModel().setValue("fundoldamount", fundObject.get("currententryamt"), i);
                    this.getModel().setValue("entrycurrency", fundObject.get("investcurrency"), i);
                    this.getModel().setValue("fundscale", fundObject.get("scale"), i);
                    this.getModel().setValue("funddescription", fundObject.get("note"), i);

                    // amount totals feed the project amounts, and currententryamt totals feed the
                    // year amounts. Example: rows with 600/100 and 400/50 give 1000 and 150.
                    sumAmount = sumAmount.add(fundObject.getBigDecimal("amount"));
                    amount = amount.add(fundObject.getBigDecimal("currententryamt"));
                }
                getModel().endInit();
                getView().updateView("fundsourceentry");

                //立项预算金额
                this.getModel().setValue("projectbugamt", sumAmount);
                //年度预算金额
                this.getModel().setValue("proyearbudgetamt", amount);
                // 变更后立项预算金额
                this.getModel().setValue("afterproamt", sumAmount);
                // 变更后年度预算金额
                this.getModel().setValue("afterproyearamt", amount);

                //设置立项金额不可输入
                setAmountEnable(false);
            }else {
                setAmountEnable(true);
                setSourceYAmtToZero = true;
            }
        }else{
            setSourceYAmtToZero = true;
        }

        // The entry is re-read because the branches above may have replaced it. Each zeroing
        // setValue runs outside init mode, so the fundamount handler recomputes afterproyearamt,
        // which ends at zero.
        DynamicObjectCollection fundEntry = getModel().getEntryEntity("fundsourceentry");
        //设置年度金额为0
        if(fundEntry.size() > 0 && setSourceYAmtToZero){
            for (int i = 0; i < fundEntry.size(); i++) {
                getModel().setValue("fundamount",BigDecimal.ZERO, i);
            }
        }

        // The final lock state depends only on whether rows remain, overriding the earlier calls
        // in this method.
        setAmountEnable(fundEntry.size() == 0);
    }

    //设置立项预算金额是否可输入
    protected void setAmountEnable( boolean enable)
    {
        // Refreshing both fields pushes the new enable state and values to the client.
        this.getView().setEnable(enable,new String[]{"afterproamt", "afterproyearamt"});

        getView().updateView("afterproamt");
        getView().updateView("afterproyearamt");
    }

    //设置资金来源 分录的比例
    protected void setFundSourceEntryScale()
    {
        // Each row's scale is its fundsumamount divided by the column total, rounded HALF_UP to 10
        // places, times 100. Example: 600 and 400 give 60 and 40. A total of zero or less sets
        // every scale to zero. afterproamt takes the total, or zero when there are no rows.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
        if(entryEntity.size() > 0){
            BigDecimal sum =  entryEntity.stream().map(obj -> obj.getBigDecimal("fundsumamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            for (DynamicObject entry : entryEntity) {
                BigDecimal totalAmount = entry.getBigDecimal("fundsumamount");

                if(sum.compareTo(BigDecimal.ZERO)>0){
                    entry.set("fundscale", totalAmount.divide(sum, 10, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100)));
                }else {
                    entry.set("fundscale", BigDecimal.ZERO);
                }
            }
            this.getModel().setValue("afterproamt", sum);
        }else{
            this.getModel().setValue("afterproamt", BigDecimal.ZERO);
        }
        // Scales were set directly on row objects, so the cache and grid are refreshed so they
        // take effect.
        this.getModel().updateEntryCache(entryEntity);
        getView().updateView("fundsourceentry");
    }

    private void setDateMask(String mask){
        // Calls the client-side setColEditorProp method of the control-info grid to change the
        // mask of its undertakeperiod column, then redraws the grid.
        IClientViewProxy  view = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("controlinfoentry", "setColEditorProp",
                new Object[]{"undertakeperiod", "mask", mask});
        this.getView().updateView("controlinfoentry");
    }

}
