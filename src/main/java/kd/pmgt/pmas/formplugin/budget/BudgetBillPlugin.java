/*
 * Drives the edit form for project budget bills of three kinds: income, expenditure and overall.
 * The kind is taken from the form id or the sourcetype field. On creation it either starts a new
 * version or, when an adjustId is passed, copies an earlier bill into a new adjust version with
 * its amounts, dates, entries and attachments. Picking a project, stage or year then reloads
 * reference rows from the project's latest valid budget, a related budget, a control setting or a
 * category template. Edits to the tree entry recompute stage and version change amounts and the
 * float-bottom sum row, while operation hooks keep reference rows and used budget items from being
 * deleted, moved a level or given sub-rows. Confirm dialogs pass their pending choice through the
 * page cache to confirmCallBack, and list and upload dialogs return through closedCallBack.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 预算编制单插件
 */
public class BudgetBillPlugin extends AbstractPmasBillPlugin implements UploadListener, BeforeF7SelectListener {
    /**
     * Result codes of isCurrentRowFromPre. The code starts at -1, adds 2 when a row is marked
     * isprev and adds 1 when it is marked ispres. So -1 means neither mark, 0 means ispres only, 1
     * means isprev only and 2 means both marks.
     */
    private static final int NOTPREVANDPRES = -1;
    private static final int ISFROMPRESTAGE = 0;
    private static final int ISFROMPREVERSION = 1;
    private static final int ISFROMPRESANDPREV = 2;
    private static final String ADDROW = "addrow"; //增行
    private static final String ADDSUBORDINATE = "addsubordinate";
    private static final String DELETEROW = "deleterow"; //删行
    /**
     * Operation key that also serves as the confirm callback id when several rows are selected, so
     * confirmCallBack can run importBudgetItem after a Yes.
     */
    private static final String ADDBUDGET = "addbudget";
    private static final String MOVEENTRYUP = "moveentryup"; //上移
    private static final String MOVEENTRYDOWN = "moveentrydown"; //下移
    private static final String IMPORTEXCEL = "importexcel"; //导入Excel
    private static final String EXPORTEXCEL = "exportexcel"; //导出Excel
    /**
     * Close callback id of the budget item list opened by importBudgetItem; closedCallBack routes
     * on it.
     */
    private static final String IMPORTBUDGETITEM = "importbudgetitem";
    /**
     * One key used three ways: as the operation key, as the confirm callback id for overwriting
     * existing rows, and as the close callback id of the template import, so all three must stay
     * equal.
     */
    private static final String IMPORTFROMTPL = "importfromtpl";
    /**
     * Values stored in the type field. ADJUST marks a bill built from an earlier bill's adjustId,
     * and the reference-row checks read isprev on such bills and ispres on NEW ones.
     */
    private static final String NEW = "NEW"; //新曾
    private static final String ADJUST = "ADJUST"; //调整
    private static final String UPGRADE = "upgrade"; //升级
    private static final String DOWNGRADE = "downgrade"; //降级
    private static final String SAVE = "save";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * Confirm id used when a delete selection mixes reference or overall-budget rows with ordinary
     * rows; its callback deletes only the ordinary rows.
     */
    private static final String DELETEROWCALLBACKID = "deleterowcallbackid";
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    /**
     * Export column keys. They are assigned just before exportExcel is called, so the field is
     * null until the first export.
     */
    private String[] columnKeys = null;
    /**
     * Key of the attachment panel on both the source bill and this bill when an adjust copies
     * attachments across.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    /**
     * Builds the fixed Excel header. The same array is given to importExcel for the template,
     * compared by checkTitle when a file is uploaded, and written by exportExcel, so changing its
     * order or texts affects all three.
     */
    private String[] getHeader() {
        return new String[]{ResManager.loadKDString("预算项名称", "BudgetBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("上级名称", "BudgetBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("本阶段金额", "BudgetBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("标准预算项", "BudgetBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("备注", "BudgetBillPlugin_4", "pmgt-pmas-formplugin", new Object[0])};
    }

    /**
     * Fills a new bill. Without an adjustId it sets type NEW, names the bill and, for yearly
     * kinds, normalizes the year. With an adjustId it copies the earlier bill of the same kind
     * into a new adjust version. Both paths then lock amounts and take the currency from the
     * project approval.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The presence of adjustId in the show parameters alone decides between the new path and
        // the adjust path below.
        Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId"); //调整入口处带入的参数
        Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId"); //默认项目
        //根据默认项目带出项目分类
        this.getModel().setValue("project", projectId);
        // Read back from the model, because it holds a project data object once the id has been
        // set; it is null when no projectId was passed, and then the name starts with an empty
        // project name.
        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        String projectName = "";
        if (projectObj != null) {
            projectName = ((OrmLocaleValue) projectObj.get("name")).getLocaleValue();
            this.getModel().setValue("group", projectObj.get("group"));
        }
        //编制单名称
        Object sourceType = this.getModel().getValue("sourcetype");
        String formName;
        // The name prefix follows the source type; any value other than OUT or IN, TOTAL included,
        // gets the overall-budget wording.
        if (BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)) {
            formName = ResManager.loadKDString("支出预算", "BudgetBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]);
        } else if (BudgetSourceTypeEnum.IN.getValue().equals(sourceType)) {
            formName = ResManager.loadKDString("收入预算", "BudgetBillPlugin_6", "pmgt-pmas-formplugin", new Object[0]);
        } else {
            formName = ResManager.loadKDString("总体预算", "BudgetBillPlugin_7", "pmgt-pmas-formplugin", new Object[0]);
        }
        if (adjustId == null) {
            //新增
            this.getModel().setValue("type", BudgetBillPlugin.NEW);
            // The name is project name, a dash, the form wording and the version at one decimal;
            // e.g. project P at version 1 gives a name of the form P-formname1.0.
            BigDecimal version = ((BigDecimal) this.getModel().getValue("version")).setScale(1);
            this.getModel().setValue(NAME, String.format("%s-%s%s", projectName, formName, version.toPlainString()));
            // Income and expenditure budgets are yearly, so their year is reset to the first day
            // of the same year; overall budgets have no year step here.
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                Date curBillDate = (Date) this.getModel().getValue("year");
                if (curBillDate != null) {
                    // The stored date is converted in the server's default zone, rebuilt from its
                    // year as a yyyy-MM-dd text and parsed back; on a ParseException only an error
                    // notification is shown and the year is left as it was.
                    LocalDate localDate = curBillDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        this.getModel().setValue("year", sdf.parse(localDate.getYear() + "-01-01"));
                    } catch (ParseException parseException) {
                        this.getView().showErrorNotification(ResManager.loadKDStringExt("日期转换错误，请联系管理员处理。",
                                "BudgetBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            //立项预算调整
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));
            this.getModel().setValue("type", BudgetBillPlugin.ADJUST);
            // The source bill is loaded under the form id matching this bill's source type, so
            // adjustId must belong to a bill of the same kind.
            DynamicObject adjust;
            if (BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)) {
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_outbudget");
            } else if (BudgetSourceTypeEnum.IN.getValue().equals(sourceType)) {
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_inbudget");
            } else {
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_totalbudget");
            }
            // The new version is the source version plus one, at one decimal: 1.0 becomes 2.0 and
            // 2.5 becomes 3.5.
            BigDecimal newversion = adjust.getBigDecimal("version").add(BigDecimal.ONE).setScale(1);
            //金额数据填充
            BigDecimal amount = adjust.getBigDecimal("totalamount");
            BigDecimal presamount = adjust.getBigDecimal("presamount");
            this.getModel().setValue("prevamount", amount);
            this.getModel().setValue("presamount", presamount);
            this.getModel().setValue("totalamount", amount);
            this.getModel().setValue("schangeamount", amount.subtract(presamount));
            this.getModel().setValue("budgetstage", adjust.get("budgetstage"));
            //组织
            this.getModel().setValue("org", adjust.get("org"));
            this.getModel().setValue("version", newversion);
            this.getModel().setValue(NAME, String.format("%s-%s%s", projectName, formName, newversion.toPlainString()));
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                // Yearly adjust bills keep the source year, and totalyearamt is read from the
                // project's investment data for that year.
                Date budgetYear = adjust.getDate("year");
                this.getModel().setValue("year", adjust.getDate("year"));
                //从项目带出年度预算编制总额
                if (projectObj != null) {
                    // The amounts are fetched with type NEW at creation; afterBindData fetches
                    // them again with the bill's own type and may show a tip when they differ.
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                            Long.parseLong(projectObj.getPkValue().toString()), BudgetBillPlugin.NEW);
                    this.getModel().setValue("totalyearamt", proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                }
            } else {
                //从项目带出立项金额
                if (projectObj != null) {
                    // Overall budgets have no year, so the project approval amount is fetched as
                    // of the current date.
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                            Long.parseLong(projectObj.getPkValue().toString()), BudgetBillPlugin.NEW);
                    this.getModel().setValue("proapprovalamt", proInvestBudgetAmtMap.get("proBudgetAppAmt"));
                }
                this.getModel().setValue("projectapplydate", adjust.getDate("projectapplydate"));
                // Plan dates start from the source bill; the checked project approval adjustment
                // with the highest version, when one exists, replaces both.
                Date planBeginDate = adjust.getDate("planbegindate");
                Date planEndDate = adjust.getDate("planenddate");
                if (projectObj != null) {
                    QFilter qFilter = new QFilter("pro", "=", Long.parseLong(projectObj.getPkValue().toString()));
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    DynamicObject[] proAdjustBills = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
                            String.join(",", "planbegindate", "planenddate"), new QFilter[]{qFilter}, " version desc");
                    if (proAdjustBills.length > 0) {
                        planBeginDate = proAdjustBills[0].getDate("planbegindate");
                        planEndDate = proAdjustBills[0].getDate("planenddate");
                    }
                }
                this.getModel().setValue("planbegindate", planBeginDate);
                this.getModel().setValue("planenddate", planEndDate);
            }
            DynamicObjectCollection entries = adjust.getDynamicObjectCollection("treeentryentity");
            // Runs before either fill below so the copied rows start from an empty tree entry.
            this.getModel().deleteEntryData("treeentryentity"); //先删除模板带出的数据
            //判断该项目是否支出新预算管控
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(projectId.toString()));
            //明细数据填充
            if (isNew && !BudgetSourceTypeEnum.IN.getValue().equals(sourceType)) {
                // Under the new control mode, non-income bills build rows from the project's
                // control details and sync the source rows into them with isAdjust set; income
                // bills, or projects outside the new mode, copy the source rows as they are.
                fillCurBudgetEntry(Long.parseLong(projectId.toString()), entries, true);
            } else {
                //收入预算或未开启新管控时，直接按原单明细填充
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(entries, false, true, this.getView(), "treeentryentity",
                        "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
            }
            //附件
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            // The primary key here is the one generated at the start of the adjust path, so the
            // attachment copy has a target bill id before the bill is ever saved.
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
        // Applies the amount column and header total lock on both paths.
        setAmountEnable();
        // Currency comes from the first project approval found for the project, and stays
        // unchanged when there is none.
        if (projectObj != null) {
            DynamicObject[] pros = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "id,currencyfield", new QFilter[]{new QFilter("pro", "=", projectObj.getPkValue())});
            if (pros != null && pros.length > 0) {
                this.getModel().setValue("currency", pros[0].get("currencyfield"));
            }
        }
    }

    /**
     * 设置预算明细金额列及合计区金额的可编辑状态
     */
    private void setAmountEnable() {
        //金额列不可编辑
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
        //合计区金额不可编辑
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
    }


    /**
     * Keeps the tree entry fully expanded when the form binds and refreshes the model cache before
     * binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeEntryGrid grid = this.getControl("treeentryentity");
        grid.setCollapse(false);
        this.getModel().updateCache();
    }

    /**
     * Sets field state for a bill being shown: locks amounts on reopened bills, shows or hides
     * version and stage fields by type and by whether a lower-stage reference exists, refreshes
     * the project's approved amounts, then recomputes the sum row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object sourceType = this.getModel().getValue("sourcetype");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Only reopened bills reach this block; new bills were already locked by
        // afterCreateNewData.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && project != null) {
                // Remembers the project the bill opened with; isExistNoCheckedBudgets lets this
                // one project through despite its unchecked budgets while the bill is edited.
                this.getPageCache().put("defaultProjectid", project.getPkValue().toString());
            }
            //数据打开，金额列不可编辑
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
            //合计区金额不可编辑
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
        }
        //设立项预算调整字段是否可见
        Object value = this.getModel().getValue("type");
        // Adjust bills lock stage, project and the version fields and hide template and Excel
        // import; new bills hide every version-related field instead, because they have no earlier
        // version to compare with.
        if (BudgetBillPlugin.ADJUST.equals(value.toString())) {
            this.getView().setEnable(Boolean.FALSE, "budgetstage", "project", "vchangeamount", "prevamount", "viamount", "vichangeamount");
            this.getView().setVisible(Boolean.FALSE, "sichangeamount", "fromtpl", "importexcel");
        } else {
            this.getView().setVisible(Boolean.FALSE, "vchangeamount", "prevamount", "sichangeamount", "viamount", "vichangeamount");
        }
        if (project != null) {
            DynamicObject budgetStage = (DynamicObject) getModel().getValue("budgetstage");
            // With no lower-stage checked bill the stage reference fields are hidden; otherwise
            // captions are renamed after that stage, template and Excel import are hidden and the
            // stage change column is shown.
            DynamicObject preBudgetStage = getPreBudgetStage(project, budgetStage);
            if (preBudgetStage == null) {
                this.getView().setVisible(Boolean.FALSE, "presamount", "schangeamount", "siamount");
            } else {
                setPreBudgetName(preBudgetStage, null);
                this.getView().setVisible(Boolean.FALSE, "fromtpl", "importexcel");
                this.getView().setVisible(Boolean.TRUE, "sichangeamount");
            }
            // Any type other than ADJUST is treated as NEW for the amount lookup.
            String budgetType = StringUtils.equals(BudgetBillPlugin.ADJUST, (String) getModel().getValue("type"))
                    ? BudgetBillPlugin.ADJUST : BudgetBillPlugin.NEW;
            //再打开单据需要重新从项目中携带年度预算总额与立项获批金额
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                Object year = getModel().getValue("year");
                if (year != null) {
                    // Yearly bills refresh totalyearamt from the project when a year is set. In an
                    // adjust bill a positive fetched amount that differs from the stored one shows
                    // a tip; e.g. stored 500 and fetched 600 gives the tip and 600 is then stored.
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt((Date) year,
                            Long.parseLong(project.getPkValue().toString()), budgetType);
                    BigDecimal yearBudgetAppAmt = proInvestBudgetAmtMap.get("yearBudgetAppAmt");
                    if (StringUtils.equals(BudgetBillPlugin.ADJUST, budgetType)) {
                        BigDecimal totalYearAmt = (BigDecimal) this.getModel().getValue("totalyearamt");
                        if (yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && yearBudgetAppAmt.compareTo(totalYearAmt) != 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("项目年度立项金额已发生调整，系统已自动更新。",
                                    "BudgetBillPlugin_9", "pmgt-pmas-formplugin", new Object[0]));
                        }
                    }
                    // A zero fetched amount keeps the stored value, and the field is editable only
                    // while the stored value is zero, so the user can type an amount the project
                    // does not supply.
                    if (yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("totalyearamt", yearBudgetAppAmt);
                    }
                    yearBudgetAppAmt = (BigDecimal) this.getModel().getValue("totalyearamt");
                    this.getView().setEnable(yearBudgetAppAmt.compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                }
            } else {
                // Overall bills follow the same rule with proapprovalamt fetched as of the current
                // date; adjust bills additionally hide both stage change fields.
                Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                        Long.parseLong(project.getPkValue().toString()), budgetType);
                BigDecimal proBudgetAppAmt = proInvestBudgetAmtMap.get("proBudgetAppAmt");
                if (StringUtils.equals(BudgetBillPlugin.ADJUST, budgetType)) {
                    BigDecimal proApprovalAmt = (BigDecimal) this.getModel().getValue("proapprovalamt");
                    if (proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && proBudgetAppAmt.compareTo(proApprovalAmt) != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("项目立项金额已发生调整，系统已自动更新。",
                                "BudgetBillPlugin_10", "pmgt-pmas-formplugin", new Object[0]));
                    }
                    this.getView().setVisible(Boolean.FALSE, "sichangeamount", "schangeamount");
                }
                if (proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0) {
                    this.getModel().setValue("proapprovalamt", proBudgetAppAmt);
                }
                proBudgetAppAmt = (BigDecimal) this.getModel().getValue("proapprovalamt");
                this.getView().setEnable(proBudgetAppAmt.compareTo(BigDecimal.ZERO) == 0, "proapprovalamt");
            }
        }
        //预算合计行计算
        setBudgetEntrySumRow();
    }


    /**
     * Reacts to field edits: budget item fills, name duplicates, amount rollups and change columns
     * in the tree entry, header changes from the total, deferred project and stage switches, year
     * checks and plan date order.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change of the set is read, so a change on several rows reacts for its
        // first row alone.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        DynamicObject budgetStage = (DynamicObject) this.getModel().getValue("budgetstage");
        Object sourceType = this.getModel().getValue("sourcetype");
        switch (name) {
            // Picking a budget item fills the row's name and number only while they are still
            // empty, so text already typed is kept.
            case "budgetitem":
                DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem", rowIndex);
                if (budgetItem != null) {
                    String budgetItemName = (String) this.getModel().getValue("budgetitemname", rowIndex);
                    if (StringUtils.isEmpty(budgetItemName)) {
                        this.getModel().setValue("budgetitemname", budgetItem.getString(BudgetBillPlugin.NAME), rowIndex);
                    }
                    String budgetItemNum = (String) this.getModel().getValue("budgetitemnum", rowIndex);
                    if (StringUtils.isEmpty(budgetItemNum)) {
                        this.getModel().setValue("budgetitemnum", budgetItem.getString(BudgetBillPlugin.NUMBER), rowIndex);
                    }
                }
                break;
            case "budgetitemname":
                // A name that repeats another row's name in the tree entry is put back to the
                // previous value.
                boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, "treeentryentity", "budgetitemname", this.getView());
                if (isRepeat) {
                    this.getModel().setValue("budgetitemname", changeData.getOldValue(), rowIndex);
                }
                break;
            case "itemtotalamount":
                // Rolls the item total column through the tree and refreshes the footer.
                BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "itemtotalamount");
                setBudgetEntrySumRow();
                break;
            case "budgetamount":
                BigDecimal amount = (BigDecimal) newValue;
                // Rolls the new amount through the budgetamount column and writes the returned
                // total into the header totalamount.
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                BigDecimal siamount = (BigDecimal) this.getModel().getValue("siamount", rowIndex);
                BigDecimal viamount = (BigDecimal) this.getModel().getValue("viamount", rowIndex);
                // The row's reference code decides which change columns this edit updates.
                int isFromPre = isCurrentRowFromPre(rowIndex);
                Object value = this.getModel().getValue("type");
                if (BudgetBillPlugin.NEW.equals(value.toString())) {
                    //非参照带入的行仅在项目已有预算时更新阶段变化金额，参照上阶段带入的行直接更新
                    if (isFromPre == BudgetBillPlugin.NOTPREVANDPRES) {
                        if (null == this.getModel().getValue("project")) {
                            break;
                        }
                        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                        DynamicObject[] existedProBudgets = getCurProjectBudgets(project);
                        if (existedProBudgets != null && existedProBudgets.length > 0) {
                            // Stage change is the new amount minus the row's siamount, e.g. 150
                            // and 100 give 50. The column rollup runs between beginInit and
                            // endInit so its writes do not come back through this handler.
                            this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                            this.getModel().beginInit();
                            BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "sichangeamount");
                            this.getModel().endInit();
                        }
                    }

                    // Rows from the previous stage (code 0) or from both (code 2) always update
                    // the stage change; a row marked only isprev (code 1) gets none in a new bill.
                    if (isFromPre == BudgetBillPlugin.ISFROMPRESTAGE || isFromPre == BudgetBillPlugin.ISFROMPRESANDPREV) {
                        this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                        this.getModel().beginInit();
                        BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "sichangeamount");
                        this.getModel().endInit();
                    }
                }
                // Adjust bills update both the version change against viamount and the stage
                // change against siamount for every edited row, whatever its reference code.
                if (BudgetBillPlugin.ADJUST.equals(value.toString())) {
                    this.getModel().setValue("vichangeamount", amount.subtract(viamount), rowIndex);
                    this.getModel().beginInit();
                    BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "vichangeamount");
                    this.getModel().endInit();

                    this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                    this.getModel().beginInit();
                    BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "sichangeamount");
                    this.getModel().endInit();
                }
                setBudgetEntrySumRow();
                break;
            case "totalamount":
                // Header changes follow the total: schangeamount is total minus presamount and
                // vchangeamount is total minus prevamount; e.g. total 130, pres 100 and prev 120
                // give 30 and 10.
                BigDecimal total = (BigDecimal) newValue;
                BigDecimal prev = (BigDecimal) this.getModel().getValue("prevamount");
                BigDecimal pres = (BigDecimal) this.getModel().getValue("presamount");
                this.getModel().setValue("schangeamount", total.subtract(pres));
                this.getModel().setValue("vchangeamount", total.subtract(prev));
                break;
            case "project":
                // With rows present the switch is deferred: a Yes/No confirm opens and the ids of
                // both projects go into the page cache, where confirmCallBack reads them to apply
                // the new project or restore the old one. The field already holds the new project
                // while the dialog is open.
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");
                if (rowCount > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("切换项目将清空所有明细数据，且无法恢复，是否确定切换？",
                            "BudgetBillPlugin_11", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("project", this));
                    String newProject = null;
                    String oldProject = null;
                    // A cleared project stores a null id, which confirmCallBack turns back into a
                    // null project.
                    if (newValue != null) {
                        DynamicObject pro = (DynamicObject) newValue;
                        newProject = pro.getPkValue().toString();
                    }
                    if (oldValue != null) {
                        DynamicObject pro = (DynamicObject) oldValue;
                        oldProject = pro.getPkValue().toString();
                    }
                    this.getPageCache().put("newproject", newProject);
                    this.getPageCache().put("oldproject", oldProject);
                } else {
                    // An empty tree entry has nothing to lose, so the new project is applied at
                    // once without a confirm.
                    this.changeProject(newValue);
                }
                break;
            case "budgetstage":
                // Same deferred pattern as the project switch, with the two stage ids cached for
                // confirmCallBack.
                int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
                if (entryRowCount > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("切换预算阶段将清空预算明细中现有数据且不可恢复，是否确定切换？",
                            "BudgetBillPlugin_12", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("budgetstage", this));
                    String oldStage = null;
                    String newStage = null;
                    if (oldValue != null) {
                        DynamicObject stage = (DynamicObject) oldValue;
                        oldStage = stage.getPkValue().toString();
                    }
                    if (newValue != null) {
                        DynamicObject stage = (DynamicObject) newValue;
                        newStage = stage.getPkValue().toString();
                    }
                    this.getPageCache().put("oldstage", oldStage);
                    this.getPageCache().put("newstage", newStage);
                } else {
                    this.changeBudgetStage(newValue);
                }
                break;
            case "year":
                if (newValue != null) {
                    // A new year is checked in order: first for an existing valid bill with the
                    // same project, year, stage and kind, then against checkHisBudget's
                    // earlier-year rule; either failure shows an error, clears the year and stops.
                    Date budgetYear = (Date) changeData.getNewValue();
                    if (budgetYear == null) {
                        return;
                    }
                    DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
                    if (projectObj != null) {
                        DynamicObject validBudget = gainIsValidProBudget(projectObj, budgetYear, budgetStage);
                        if (validBudget != null) {
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("当前项目和项目阶段下，已存在该年度的预算编制，请重新选择年度。",
                                    "BudgetBillPlugin_13", "pmgt-pmas-formplugin", new Object[0]));
                            // The cleared year reaches this case again as a null value, which the
                            // check at the top of the case skips.
                            this.getModel().setValue("year", null);
                            return;
                        }
                        String errorMsg = checkHisBudget(projectObj, budgetYear, "changeYear");
                        if (StringUtils.isNotBlank(errorMsg)) {
                            this.getView().showErrorNotification(errorMsg);
                            this.getModel().setValue("year", null);
                            return;
                        }
                        //年度预算总额随着变动时变动
                        Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                                Long.parseLong(projectObj.getPkValue().toString()), BudgetBillPlugin.NEW);
                        // totalyearamt follows the new year and is editable only when the project
                        // gives zero for that year.
                        this.getModel().setValue("totalyearamt", proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                        this.getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                        // Without a stage nothing more happens; with one, checkProIsFirstBudget
                        // checks the stage against the new year and loads the reference rows
                        // again.
                        if (budgetStage == null) {
                            return;
                        }
                        checkProIsFirstBudget(budgetStage);
                        setAmountEnable();
                    }
                }
                break;
            case "planbegindate":
                // Plan date order is checked only for overall budgets; a start after the finish
                // clears the start date just entered.
                if (StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(), sourceType.toString())) {
                    //计划开始日期
                    Object planEndDateObj = this.getModel().getValue("planenddate");
                    if (newValue != null && planEndDateObj != null) {
                        Date planEndDate = (Date) planEndDateObj;
                        Date planBeginDate = (Date) newValue;
                        if (planBeginDate.after(planEndDate)) {
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("计划完成日期不得小于计划开始日期",
                                    "BudgetBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                            this.getModel().setValue("planbegindate", null);
                        }
                    }
                }
                break;
            case "planenddate":
                // Mirror of the start-date check; here the finish date just entered is cleared.
                if (StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(), sourceType.toString())) {
                    //计划完成日期
                    Object planBeginDateObj = this.getModel().getValue("planbegindate");
                    if (newValue != null && planBeginDateObj != null) {
                        Date planBeginDate = (Date) planBeginDateObj;
                        Date planEndDate = (Date) newValue;
                        if (planBeginDate.after(planEndDate)) {
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("计划完成日期不得小于计划开始日期",
                                    "BudgetBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                            this.getModel().setValue("planenddate", null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a stage change, either directly or after a confirm. A stage goes through
     * checkProIsFirstBudget, which may throw and fills the reference or first rows; a null stage
     * zeroes the three header amounts, empties the tree entry and resets captions to the generic
     * reference wording.
     */
    private void changeBudgetStage(Object newValue) {
        if (newValue != null) {
            DynamicObject budgetStage = (DynamicObject) newValue;
            this.checkProIsFirstBudget(budgetStage);
        } else {
            this.getModel().setValue("prevamount", BigDecimal.ZERO);
            this.getModel().setValue("presamount", BigDecimal.ZERO);
            this.getModel().setValue("totalamount", BigDecimal.ZERO);
            this.getModel().deleteEntryData("treeentryentity");
            this.setPreBudgetName(null, null);
        }
        setAmountEnable();
    }

    /**
     * Applies a project change. For a project: year check on yearly bills, approved amounts, a
     * rejection by exception when the project has unchecked budgets, the default stage, then
     * currency, category and dates from the project approval. For null: currency from the org and
     * every project-derived field cleared.
     */
    private void changeProject(Object newValue) {
        Object sourceType = this.getModel().getValue("sourcetype");
        if (newValue != null) {
            DynamicObject projectObj = (DynamicObject) newValue;
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                Date budgetYear = (Date) this.getModel().getValue("year");
                if (budgetYear != null) {
                    //不允许编制早于项目已有预算年度的预算
                    String errorMsg = checkHisBudget(projectObj, budgetYear, "changeProject");
                    // On a year conflict the project field is cleared and nothing else is loaded.
                    if (StringUtils.isNotBlank(errorMsg)) {
                        this.getView().showErrorNotification(errorMsg);
                        this.getModel().setValue("project", null);
                        return;
                    }
                }
                // A yearly bill with no year yet skips the amount lookup, leaving totalyearamt as
                // it is.
                if (budgetYear != null) {
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                            Long.parseLong(projectObj.getPkValue().toString()), BudgetBillPlugin.NEW);
                    this.getModel().setValue("totalyearamt", proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                    this.getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                }
            } else {
                Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                        Long.parseLong(projectObj.getPkValue().toString()), BudgetBillPlugin.NEW);
                this.getModel().setValue("proapprovalamt", proInvestBudgetAmtMap.get("proBudgetAppAmt"));
                this.getView().setEnable(proInvestBudgetAmtMap.get("proBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "proapprovalamt");
            }
            //判断项目下如果存在未审核数据不允许继续操作
            isExistNoCheckedBudgets(projectObj, this.getView().getFormShowParameter().getStatus());
            //切换项目默认带出对应预算阶段
            setDefaultBudgetStage(projectObj);
            // Values come from the first matching project approval; plan dates are then replaced
            // by the checked approval adjustment with the highest version, as in
            // afterCreateNewData.
            DynamicObject[] pros = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "id,kind,currencyfield,planbegindate,planenddate,projectapplydate",
                    new QFilter[]{new QFilter("pro", "=", projectObj.getPkValue())});
            if (pros != null && pros.length > 0) {
                this.getModel().setValue("currency", pros[0].get("currencyfield"));
                this.getModel().setValue("group", pros[0].get("kind"));
                this.getModel().setValue("projectapplydate", pros[0].get("projectapplydate"));
                Object planBeginDate = pros[0].get("planbegindate");
                Object planEndDate = pros[0].get("planenddate");
                QFilter qFilter = new QFilter("pro", "=", Long.parseLong(projectObj.getPkValue().toString()));
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] proAdjustBills = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
                        String.join(",", "planbegindate", "planenddate"), new QFilter[]{qFilter}, " version desc");
                if (proAdjustBills.length > 0) {
                    planBeginDate = proAdjustBills[0].get("planbegindate");
                    planEndDate = proAdjustBills[0].get("planenddate");
                }
                this.getModel().setValue("planbegindate", planBeginDate);
                this.getModel().setValue("planenddate", planEndDate);
            }
        } else {
            // The default currency is looked up from the org's id, so the org field must be set
            // when the project is cleared.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            this.getModel().setValue("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
            // The stage is cleared between beginInit and endInit so the stage handler and its
            // confirm do not run; updateView then shows the blank field.
            this.getModel().beginInit();
            this.getModel().setValue("budgetstage", null);
            this.getModel().endInit();
            this.getView().updateView("budgetstage");
            this.getModel().setValue("group", null);
            //预算明细
            this.getModel().deleteEntryData("treeentryentity");
            this.getModel().setValue("totalyearamt", BigDecimal.ZERO);
            if (BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                this.getModel().setValue("proapprovalamt", BigDecimal.ZERO);
            }
            this.getModel().setValue("prevamount", BigDecimal.ZERO);
            this.getModel().setValue("presamount", BigDecimal.ZERO);
            this.getModel().setValue("totalamount", BigDecimal.ZERO);
            this.getModel().setValue("projectapplydate", null);
            this.getModel().setValue("planbegindate", null);
            this.getModel().setValue("planenddate", null);
        }
        setAmountEnable();
    }

    /**
     * Compares the selected year with the year of the project's top valid bill of this kind
     * (highest stage, then latest year) and returns an error text only when that year is later,
     * else null. E.g. an existing bill one year after the selection fails, the same year passes.
     * Both property branches build the same wording under different resource keys.
     */
    private String checkHisBudget(DynamicObject projectObj, Date budgetYear, String changeProperty) {
        String errorMsg = null;
        DynamicObject[] existBudgets = getCurProjectBudgets(projectObj);
        if (existBudgets.length > 0) {
            DynamicObject existBudget = existBudgets[0];
            Date validDate = existBudget.getDate("year");
            if (validDate != null) {
                LocalDate localDate = validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate budgetDate = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int validYear = localDate.getYear();
                int selectYear = budgetDate.getYear();
                if (validYear > selectYear) {
                    if ("changeYear".equals(changeProperty)) {
                        errorMsg = String.format(ResManager.loadKDStringExt("当前项目已存在%1$s年的预算编制数据，不允许编制小于该年度的预算，请重新选择项目或年度。",
                                "BudgetBillPlugin_15", "pmgt-pmas-formplugin", new Object[0]), localDate.getYear());
                    } else {
                        errorMsg = String.format(ResManager.loadKDStringExt("当前项目已存在%1$s年的预算编制数据，不允许编制小于该年度的预算，请重新选择项目或年度。",
                                "BudgetBillPlugin_16", "pmgt-pmas-formplugin", new Object[0]), localDate.getYear());
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Looks for a valid bill of this kind with the same project, calendar year and stage; matching
     * through YEAR(year) makes any day in the year count. Returns the fully loaded first match, or
     * null when the year or stage is missing or nothing matches.
     */
    private DynamicObject gainIsValidProBudget(DynamicObject projectObj, Date budgetYear, DynamicObject budgetStage) {
        DynamicObject budget = null;
        if (budgetYear != null && budgetStage != null) {
            QFilter filter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            LocalDate localDate = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            filter.and("YEAR(year)", "=", localDate.getYear());
            filter.and("budgetstage", "=", Long.parseLong(budgetStage.getPkValue().toString()));
            filter.and("isvalid", "=", true);
            filter.and("sourcetype", "=", getBudgetSourceType());
            DynamicObject[] budgetBills = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{filter});
            if (budgetBills.length > 0) {
                budget = BusinessDataServiceHelper.loadSingle(budgetBills[0].getPkValue(), "pmas_budget");
            }
        }
        return budget;
    }

    /**
     * Blocks choosing a project that has any unchecked budget of this source type, by throwing,
     * unless the form is in edit status and the project is the one the bill was opened with.
     */
    private void isExistNoCheckedBudgets(DynamicObject projectObj, OperationStatus operationStatus) {
        // Any billstatus other than CHECKED counts as unchecked, so a saved but unchecked bill
        // matches its own project; the edit-status exemption below lets such a bill keep that
        // project.
        QFilter proFilter = new QFilter("project", "=", projectObj.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", getBudgetSourceType());
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        DynamicObject[] noCheckedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id",
                new QFilter[]{proFilter, typeFilter, statusFilter});
        if (noCheckedProBudgets != null && noCheckedProBudgets.length > 0) {
            if (OperationStatus.EDIT.equals(operationStatus)) {
                String defaultProjectid = this.getPageCache().get("defaultProjectid");
                // defaultProjectid is put in the page cache by afterBindData for bills reopened in
                // edit status.
                if (StringUtils.equals(defaultProjectid, projectObj.getString("id"))) {
                    return;
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("项目“%1$s”存在未审核的预算数据，请重新选择。", "BudgetBillPlugin_17", "pmgt-pmas-formplugin", new Object[0]),
                    projectObj.getString("name")));
        }
    }

    /**
     * Sets up rows for a chosen stage on a new bill. With an existing valid budget it checks stage
     * order, which may throw, and loads that budget as the reference; without one
     * setFirstBudgetEntry fills a first budget. Adjust bills return at once.
     */
    private void checkProIsFirstBudget(DynamicObject budgetStage) {
        //如果是调整单无需校验阶段
        Object value = this.getModel().getValue("type");
        if (BudgetBillPlugin.ADJUST.equals(value.toString())) {
            return;
        }
        DynamicObject pro = (DynamicObject) this.getModel().getValue("project");
        DynamicObject[] existedProBudgets = getCurProjectBudgets(pro);
        if (existedProBudgets != null && existedProBudgets.length > 0) {
            // A reference budget exists, so template and Excel import are hidden.
            this.getView().setVisible(Boolean.FALSE, "fromtpl", "importexcel");
            //校验预算阶段与当前阶段的大小
            DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudgets[0].getPkValue(), "pmas_budget");
            DynamicObject preBudgetStage = preBudget.getDynamicObject("budgetstage");
            if (preBudgetStage != null) {
                long preBudgetStageNo = preBudgetStage.getLong("seqno");
                long budgetStageNo = budgetStage.getLong("seqno");
                // Overall budgets need a strictly higher stage seqno than the reference, e.g.
                // reference 2 allows 3 but not 2.
                if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                    if (budgetStageNo <= preBudgetStageNo) {
                        throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                    }
                } else {
                    Date budgetYear = (Date) this.getModel().getValue("year");
                    Date validDate = preBudget.getDate("year");
                    if (validDate != null && budgetYear != null) {
                        int selectYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int validYear = validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        // Yearly budgets in the same year need a strictly higher stage; a later
                        // year also allows the same stage, so stage 2 after a reference at 2
                        // passes the next year. An earlier year, or a missing year on either side,
                        // is not checked here.
                        if (selectYear == validYear) {
                            if (budgetStageNo <= preBudgetStageNo) {
                                throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                        "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                            }
                        } else if (selectYear > validYear) {
                            if (budgetStageNo < preBudgetStageNo) {
                                throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                        "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                            }
                        }
                    }
                }
                // Reached only when no exception was thrown; yearly bills pass the reference year
                // so setPreBudgetName can hide the reference columns when the years differ.
                setBudgetEntryByPreStage(preBudget);
                //总体预算不区分年度
                if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                    setPreBudgetName(preBudgetStage, null);
                } else {
                    setPreBudgetName(preBudgetStage, preBudget.getDate("year"));
                }
            }
        } else {
            setFirstBudgetEntry(pro);
        }
    }

    /**
     * Returns at most one id: the project's valid bill of this kind with the highest stage seqno,
     * and for yearly kinds the latest year among those. Callers read an empty array as no
     * reference budget.
     */
    private DynamicObject[] getCurProjectBudgets(DynamicObject project) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", getBudgetSourceType());
        QFilter validFilter = new QFilter("isvalid", "=", "1");
        //总体预算按最大阶段去取过往预算
        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
            return BusinessDataServiceHelper.load("pmas_budget",
                    "id", new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno desc", 1);
        } else {
            //年度预算先按阶段在按年度降序排列
            return BusinessDataServiceHelper.load("pmas_budget",
                    "id,year", new QFilter[]{proFilter, typeFilter, validFilter},
                    "budgetstage.seqno desc,year desc", 1);
        }
    }

    /**
     * 1、新预算管控模式下，按预算管控明细填充
     * 2、支出预算参照总体预算明细，不存在时按项目分类模板填充
     * 3、总体预算参照支出预算明细，不存在时按项目分类模板填充
     * 4、其他按项目分类模板填充
     */
    private void setFirstBudgetEntry(DynamicObject project) {
        // A first budget has no reference stage, so all stage reference columns and the stage
        // change column are hidden.
        this.getView().setVisible(Boolean.FALSE, "presamount", "schangeamount", "siamount");
        this.getView().setVisible(Boolean.FALSE, "sichangeamount");
        //清空预算明细数据
        this.getModel().deleteEntryData("treeentryentity");
        if (project == null) {
            return;
        }
        // The new control mode builds rows from the project's control details with no previous
        // rows, then totals only root rows (pid 0) for the header, e.g. roots 100 and 40 give 140.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        if (isNew) {
            fillCurBudgetEntry(Long.parseLong(project.getPkValue().toString()), null, false);
            //金额列不可编辑
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            BigDecimal totalAmt = BigDecimal.ZERO;
            if (!entryEntity.isEmpty()) {
                totalAmt = entryEntity.stream().filter(o -> o.getLong("pid") == 0).map(
                        o -> o.getBigDecimal("budgetamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            BudgetEntryOperateHelper.setTotalAmount(totalAmt,
                    this.getView(), "totalamount");
            //合计区金额不可编辑
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
            setBudgetEntrySumRow();
        } else {
            //支出预算
            if (BudgetSourceTypeEnum.OUT.getValue().equals(getBudgetSourceType())) {
                //参照总体预算
                fillEntryByTotalBudget(project);
            } else if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                //总体预算：查找支出预算、查找阶段
                fillEntryByYearBudget(project);
            } else {
                // Income budgets, and any kind other than OUT and TOTAL, use the project category
                // template.
                fillEntryByProTemplate(project);
            }
        }
    }

    /**
     * For an overall first budget, copies the newest valid expenditure budget (highest stage, then
     * latest year) into the tree and takes its total, or falls back to the category template when
     * there is none. Copied rows get both ispres and isprev, so they cannot be deleted or moved a
     * level in either new or adjust bills.
     */
    private void fillEntryByYearBudget(DynamicObject projectObj) {
        if (projectObj != null) {
            //支出预算
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter statusQFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            //取最新的一个支出预算
            DynamicObject[] yearBudgets = BusinessDataServiceHelper.load("pmas_outbudget",
                    "id", new QFilter[]{qFilter, statusQFilter},
                    "budgetstage.seqno desc,year desc", 1);
            if (yearBudgets.length == 0) {
                fillEntryByProTemplate(projectObj);
            } else {
                DynamicObject yearBudget = BusinessDataServiceHelper.loadSingle(
                        yearBudgets[0].getPkValue(), "pmas_outbudget");
                DynamicObjectCollection budgetEntry = yearBudget.getDynamicObjectCollection("treeentryentity");
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(budgetEntry, false, false, this.getView(),
                        "treeentryentity", "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("treeentryentity");
                if (entryEntity.size() > 0) {
                    for (DynamicObject entry : entryEntity) {
                        entry.set("ispres", true);
                        entry.set("isprev", true);
                    }
                }
                // Flags set straight on the entry objects need updateEntryCache and updateView
                // before the model and grid show them.
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
                //金额列不可编辑
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
                BudgetEntryOperateHelper.setTotalAmount(yearBudget.getBigDecimal("totalamount"),
                        this.getView(), "totalamount");
                //合计区金额不可编辑
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
                setBudgetEntrySumRow();
            }
        }
    }

    /**
     * For an expenditure first budget, looks for an overall budget of the project: valid bills
     * first, then unchecked ones, then temporarily saved ones. The first match's rows and total
     * are copied, with both reference marks as in fillEntryByYearBudget; with no match the
     * category template is used.
     */
    private void fillEntryByTotalBudget(DynamicObject projectObj) {
        if (projectObj != null) {
            //取最新的一个总体预算
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter statusQFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            // No sort order is given, so when several bills match, which one comes first depends
            // on the query.
            DynamicObject[] totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget",
                    "id", new QFilter[]{qFilter, statusQFilter});
            if (totalBudgets.length == 0) {
                statusQFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget",
                        "id", new QFilter[]{qFilter, statusQFilter});
            }
            if (totalBudgets.length == 0) {
                statusQFilter = new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue());
                totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget",
                        "id", new QFilter[]{qFilter, statusQFilter});
            }
            if (totalBudgets.length > 0) {
                DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle(
                        totalBudgets[0].getPkValue(), "pmas_totalbudget");
                DynamicObjectCollection budgetEntry = totalBudget.getDynamicObjectCollection("treeentryentity");
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(budgetEntry, false, false, this.getView(),
                        "treeentryentity", "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("treeentryentity");
                if (entryEntity.size() > 0) {
                    for (DynamicObject entry : entryEntity) {
                        entry.set("ispres", true);
                        entry.set("isprev", true);
                    }
                }
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
                //金额列不可编辑
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
                BudgetEntryOperateHelper.setTotalAmount(totalBudget.getBigDecimal("totalamount"),
                        this.getView(), "totalamount");
                //合计区金额不可编辑
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
                setBudgetEntrySumRow();
            } else {
                fillEntryByProTemplate(projectObj);
            }
        }
    }

    /**
     * 获取前一个阶段的金额作为，参照阶段金额
     */
    private void setBudgetEntryByPreStage(DynamicObject existedProBudget) {
        //自动带出上阶段数据
        DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudget.getPkValue(), "pmas_budget");
        // The argument is loaded again in full so its tree entry, year and header total are
        // available here.
        DynamicObjectCollection preEntries = preBudget.getDynamicObjectCollection("treeentryentity");
        // Overall budgets, and yearly budgets in the same year or with no year chosen, start from
        // the reference total as both presamount and totalamount.
        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
            this.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
            this.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
        } else {
            Date preBudgetDate = preBudget.getDate("year");
            Date budgetDate = (Date) this.getModel().getValue("year");
            if (budgetDate != null) {
                int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                // A different year starts from zero: header amounts are zeroed, and budgetamount
                // and siamount are set to zero on the loaded copy of the reference rows before
                // filling, so the row structure is reused without the earlier year's figures.
                if (selectYear != preYear) {
                    this.getModel().setValue("presamount", BigDecimal.ZERO);
                    this.getModel().setValue("totalamount", BigDecimal.ZERO);
                    if (preEntries.size() > 0) {
                        preEntries.forEach(preEntry -> {
                            preEntry.set("budgetamount", BigDecimal.ZERO);
                            preEntry.set("siamount", BigDecimal.ZERO);
                        });
                    }
                } else {
                    this.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
                    this.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
                }
            } else {
                this.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
                this.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
            }
        }
        // The stage change starts at zero because the bill starts equal to its reference.
        this.getModel().setValue("schangeamount", BigDecimal.ZERO);
        this.getView().setVisible(Boolean.TRUE, "presamount", "schangeamount", "siamount");
        this.getView().setVisible(Boolean.TRUE, "sichangeamount");
        //清空预算明细数据
        this.getModel().deleteEntryData("treeentryentity");
        DynamicObject project = preBudget.getDynamicObject("project");
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        // Under the new control mode the reference rows are synced into the control-detail tree as
        // a non-adjust sync; otherwise they are copied as they are and marked ispres only.
        if (isNew) {
            fillCurBudgetEntry(Long.parseLong(project.getPkValue().toString()), preEntries, false);
            setBudgetEntrySumRow();
        } else {
            BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(preEntries, false, false, this.getView(), "treeentryentity",
                    "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
            // An empty reference leaves the tree entry empty and skips the marking.
            if (preEntries.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("treeentryentity");
            if (entryEntity.size() > 0) {
                for (DynamicObject entry : entryEntity) {
                    entry.set("ispres", true);
                }
            }
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("treeentryentity");
        }
    }

    /**
     * 设置参照阶段金额列及总金额的标题，参照年度与当前年度不同时隐藏参照金额
     */
    private void setPreBudgetName(DynamicObject preBud, Date preBudgetYear) {
        // Only a yearly reference from a different year hides presamount and siamount, and then
        // captions are left as they are; the same year, no year, or an overall reference renames
        // the captions.
        if (preBudgetYear != null && preBud != null) {
            Date budgetDate = (Date) this.getModel().getValue("year");
            if (budgetDate != null) {
                int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int preYear = preBudgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                if (selectYear != preYear) {
                    this.getView().setVisible(false, "presamount");
                    this.getView().setVisible(false, "siamount");
                    return;
                }
            }
        }
        // Without a reference stage the captions use the generic reference wording.
        String budgetStageName = ResManager.loadKDString("参照", "BudgetBillPlugin_19", "pmgt-pmas-formplugin", new Object[0]);
        if (preBud != null) {
            budgetStageName = preBud.getString("name");
        }

        AmountEdit presAmount = this.getControl("presamount");
        TreeEntryGrid treeGrid = this.getControl("treeentryentity");
        List<FieldEdit> fieldEdits = treeGrid.getFieldEdits();
        // Captions are set for the zh_CN locale only. The grid header goes on the column at a
        // fixed position in the field edit list, so reordering grid fields changes which column is
        // renamed.
        LocaleString stageName = new LocaleString("zh_CN", String.format(
                ResManager.loadKDString("%1$s阶段金额", "BudgetBillPlugin_20",
                        "pmgt-pmas-formplugin", new Object[0]), budgetStageName));
        treeGrid.setColumnProperty(fieldEdits.get(3).getFieldKey(), "header", stageName);
        presAmount.setCaption(new LocaleString("zh_CN", String.format(
                ResManager.loadKDString("%1$s阶段总金额", "BudgetBillPlugin_21",
                        "pmgt-pmas-formplugin", new Object[0]), budgetStageName)));
    }

    /**
     * Returns the selected row indexes whose istotal mark is set, in selection order; deletion
     * uses it to keep rows brought in from an overall budget.
     */
    private List<Integer> isTotal(int[] selectRows) {
        List<Integer> isTotalIndex = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            Boolean isTotal = (Boolean) this.getModel().getValue("istotal", selectRows[i]);
            if (isTotal) {
                isTotalIndex.add(selectRows[i]);
            }
        }
        return isTotalIndex;
    }

    /**
     * Returns the selected row indexes that count as reference rows: isprev in an adjust bill,
     * ispres otherwise, with unset marks read as false. E.g. in a new bill with selection 0, 1, 2
     * and rows 0 and 2 marked ispres, the result is 0 and 2.
     */
    private List<Integer> isPresOrIsPrev(int[] selectRows) {
        //立项预算调整isPrev标志上个版本，新增时isPres标志上个阶段
        Object value = this.getModel().getValue("type");
        boolean isAdjust = false;
        if (BudgetBillPlugin.ADJUST.equals(value)) {
            isAdjust = true;
        }
        List<Integer> presPrevIndexs = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            Boolean isPres = (Boolean) this.getModel().getValue("ispres", selectRows[i]);
            Boolean isPrev = (Boolean) this.getModel().getValue("isprev", selectRows[i]);
            if (isPres == null) {
                isPres = Boolean.FALSE;
            }
            if (isPrev == null) {
                isPrev = Boolean.FALSE;
            }
            if (isAdjust) {
                if (isPrev) {
                    presPrevIndexs.add(selectRows[i]);
                }
            } else {
                if (isPres) {
                    presPrevIndexs.add(selectRows[i]);
                }
            }
        }
        return presPrevIndexs;
    }

    /**
     * Wording inserted in tips: previous stage for new bills, previous version for adjust bills.
     */
    private String getIsPresOrIsPrevTip() {
        String tip = ResManager.loadKDString("上个阶段", "BudgetBillPlugin_22", "pmgt-pmas-formplugin", new Object[0]);
        Object value = this.getModel().getValue("type");
        if (BudgetBillPlugin.ADJUST.equals(value.toString())) {
            tip = ResManager.loadKDString("上个版本", "BudgetBillPlugin_23", "pmgt-pmas-formplugin", new Object[0]);
        }
        return tip;
    }

    /**
     * Guards and runs entry operations before the platform does. Save and submit are validated;
     * row additions, deletions, level changes and imports are carried out or refused here, often
     * by cancelling the operation after showing a tip or a confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        Object sourceType = this.getModel().getValue("sourcetype");
        Object number = this.getModel().getValue("billno");
        Object templateName = this.getModel().getValue(BudgetBillPlugin.NAME);
        String name = "";
        if (templateName != null) {
            name = templateName.toString();
        }
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Without a project, operations that add or restructure rows are cancelled with a tip; the
        // others, save and submit included, go on.
        if (project == null) {
            if (StringUtils.equals(operateKey, BudgetBillPlugin.IMPORTFROMTPL)
                    || StringUtils.equals(operateKey, BudgetBillPlugin.IMPORTEXCEL)
                    || StringUtils.equals(operateKey, BudgetBillPlugin.ADDBUDGET)
                    || StringUtils.equals(operateKey, BudgetBillPlugin.ADDROW)
                    || StringUtils.equals(operateKey, BudgetBillPlugin.UPGRADE)
                    || StringUtils.equals(operateKey, BudgetBillPlugin.DOWNGRADE)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "BudgetBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        //判断该项目是否支出新预算管控
        boolean isNew = false;
        // isNew selects which usage check applies to upgrade and downgrade.
        if (project != null) {
            isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        }
        // Worked out once from the current selection, whatever the operation.
        List<Integer> presOrIsPrevIndex = isPresOrIsPrev(selectRows);
        switch (operateKey) {
            case BudgetBillPlugin.SAVE:
                beforeDoSave(args, number);
                break;
            case "submit":
                beforeDoSubmit(args);
                break;
            // The helper adds the row; the total field's edit state is then reapplied and the
            // rolled-up budget amount written to totalamount, and afterDoOperation refreshes the
            // footer.
            case ADDROW:
                BudgetEntryOperateHelper.addRow(this.getView(), "treeentryentity", "budgetamount",
                        true, ADDROW);
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                        "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                break;
            case ADDSUBORDINATE:
                this.addRow(selectRows);
                break;
            case DELETEROW:
                this.deleteRow(args, selectRows, presOrIsPrevIndex);
                break;
            // Several selected rows first need a Yes in a confirm whose callback opens the item
            // list; with one row or none the list opens at once.
            case ADDBUDGET:
                if (selectRows.length > 1) {
                    this.getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？",
                            "BudgetBillPlugin_25", "pmgt-pmas-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                                    "addbudget", this));
                    return;
                }
                this.importBudgetItem();
                break;
            // Moves accept a single row only; afterDoOperation locks amounts again and refreshes
            // the footer after a move.
            case MOVEENTRYUP:
                if (selectRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。",
                            "BudgetBillPlugin_26", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case MOVEENTRYDOWN:
                if (selectRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。",
                            "BudgetBillPlugin_27", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // The template sheet is named after the bill, or gets a default name when the bill
            // name is blank.
            case BudgetBillPlugin.IMPORTEXCEL:
                String tplSheetName = name;
                if ("".equals(name.trim())) {
                    tplSheetName = ResManager.loadKDString("预算导入模板", "BudgetBillPlugin_28", "pmgt-pmas-formplugin", new Object[0]);
                }
                BudgetEntryOperateHelper.importExcel(this, tplSheetName, this.getHeader(), BudgetBillPlugin.IMPORTEXCEL);
                break;
            case BudgetBillPlugin.EXPORTEXCEL:
                String sheetName = name;
                if ("".equals(name.trim())) {
                    sheetName = ResManager.loadKDString("预算", "BudgetBillPlugin_29", "pmgt-pmas-formplugin", new Object[0]);
                }
                // Export writes these columns under the getHeader titles, with the bill currency
                // passed on the export parameters.
                this.columnKeys = new String[]{"budgetitemname", "budgetamount", "budgetitem", "descriptionentry"};
                BudgetExportParam budgetExportParam =
                        new BudgetExportParam(this.getView(), "treeentryentity", "budgetitemname", false);
                budgetExportParam.setCurrency((DynamicObject) this.getModel().getValue("currency"));
                BudgetEntryOperateHelper.exportExcel(budgetExportParam,
                        sheetName, this.columnKeys, this.getHeader());
                break;
            case UPGRADE:
                //立项预算调整已参照上个版本的明细不得升级或降级
                if (!presOrIsPrevIndex.isEmpty()) {
                    // The tip lists one-based row numbers, e.g. selected indexes 0 and 3 give 1,3.
                    String indexes = presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1)).collect(Collectors.joining(","));
                    String tip = String.format(
                            ResManager.loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。",
                                    "BudgetBillPlugin_30", "pmgt-pmas-formplugin", new Object[0]),
                            indexes, this.getIsPresOrIsPrevTip());
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                } else {
                    if (selectRows.length > 0) {
                        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
                        // Every selected row is checked before the upgrade, and the first failing
                        // row cancels the whole operation. Under the new control mode rows from an
                        // overall budget (istotal) and items already in use are refused; otherwise
                        // an item whose perform record has performentry rows counts as used.
                        for (int selectRow : selectRows) {
                            DynamicObject selectDyn = treeEntryEntity.get(selectRow);
                            DynamicObject budgetItem = selectDyn.getDynamicObject("projectbudgetitem");
                            String tip = "";
                            if (isNew) {
                                boolean isTotal = selectDyn.getBoolean("istotal");
                                if (isTotal) {
                                    tip = String.format(
                                            ResManager.loadKDString("第%1$s行明细来自总体预算，不允许升级降级。",
                                                    "BudgetBillPlugin_31", "pmgt-pmas-formplugin", new Object[0]),
                                            selectRow + 1);
                                } else {
                                    boolean isUsage = ProBudgetControlHelper.checkBudgetItemIsUsage(budgetItem);
                                    if (isUsage) {
                                        tip = String.format(
                                                ResManager.loadKDString("第%1$s行预算项已被使用，不允许升级。",
                                                        "BudgetBillPlugin_32", "pmgt-pmas-formplugin", new Object[0]),
                                                selectRow + 1);
                                    }
                                }
                                if (!StringUtils.isEmpty(tip)) {
                                    this.getView().showTipNotification(tip);
                                    args.setCancel(true);
                                    return;
                                }
                            } else {
                                if (budgetItem != null) {
                                    budgetItem = BusinessDataServiceHelper.loadSingle(
                                            Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                                    DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");
                                    if (performEntry != null && performEntry.size() > 0) {
                                        tip = String.format(
                                                ResManager.loadKDString("第%1$s行预算项已被使用，不允许升级。",
                                                        "BudgetBillPlugin_32", "pmgt-pmas-formplugin", new Object[0]),
                                                selectRow + 1);
                                        this.getView().showTipNotification(tip);
                                        args.setCancel(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    BudgetEntryOperateHelper.upgrade(this.getView(), "treeentryentity", "budgetitem",
                            "budgetitemname", "budgetamount", "totalamount", "budgetitemnum", "descriptionentry", true);
                }
                break;
            case DOWNGRADE:
                // Downgrade repeats the reference-row check, then checkParent checks the current
                // row and the row it would be placed under.
                if (!presOrIsPrevIndex.isEmpty()) {
                    String indexes = presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1)).collect(Collectors.joining(","));
                    String tip = String.format(
                            ResManager.loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。",
                                    "BudgetBillPlugin_30", "pmgt-pmas-formplugin", new Object[0]),
                            indexes, this.getIsPresOrIsPrevTip());
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                }
                String errorTip = checkParent(this.getView(), isNew);
                if (StringUtils.isNotBlank(errorTip)) {
                    this.getView().showTipNotification(errorTip);
                    args.setCancel(true);
                    return;
                }
                BudgetEntryOperateHelper.downgrade(this.getView(), "treeentryentity",
                        "budgetitem", "budgetitemname", "budgetamount", "totalamount", "budgetitemnum", "descriptionentry", true);
                break;
            case BudgetBillPlugin.IMPORTFROMTPL:
                // With rows present the import waits for a Yes on a confirm whose callback starts
                // the same import; this confirm passes no confirm type.
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");
                if (rowCount > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("引入模板将覆盖当前预算明细内容，是否继续？",
                            "BudgetBillPlugin_33", "pmgt-pmas-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(BudgetBillPlugin.IMPORTFROMTPL, this));

                } else {
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, BudgetBillPlugin.IMPORTFROMTPL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 降级校验
     */
    private String checkParent(IFormView formView, boolean isNew) {
        // Returns an empty text when the downgrade may go ahead, otherwise the tip to show.
        String errorTip = "";
        TreeEntryGrid treeEntryGrid = formView.getControl("treeentryentity");
        int[] index = treeEntryGrid.getSelectRows();
        // Exactly one selected row is required; zero or several give a tip.
        if (index.length != 1) {
            errorTip = ResManager.loadKDString("请选择一行数据。",
                    "BudgetBillPlugin_34", "pmgt-pmas-formplugin", new Object[0]);
            return errorTip;
        }
        // The row checked is the grid's current row, not the selection array.
        int selectIndex = formView.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectRow = formView.getModel().getEntryRowEntity("treeentryentity", selectIndex);
        if (isNew) {
            boolean isTotal = selectRow.getBoolean("istotal");
            if (isTotal) {
                errorTip = String.format(
                        ResManager.loadKDString("第%1$s行明细来自总体预算，不允许升级降级。",
                                "BudgetBillPlugin_31", "pmgt-pmas-formplugin", new Object[0]), selectIndex + 1);
                return errorTip;
            }
        }
        // The nearest earlier sibling is taken as the future parent; with none, parentId falls
        // back to "0" and the usage check runs only for an entry whose pk text equals it.
        DynamicObject brother = getBrother(selectRow, formView.getModel().getEntryEntity("treeentryentity"));
        String parentId = brother != null ? brother.getString("id") : "0";
        //校验降级后的上级预算项是否已被使用
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("treeentryentity");
        Optional<DynamicObject> findFirst = entryEntity.stream()
                .filter(entity -> entity.getPkValue().toString().equals(parentId)).findFirst();
        if (findFirst.isPresent()) {
            DynamicObject parent = findFirst.get();
            DynamicObject budgetItem = parent.getDynamicObject("projectbudgetitem");
            if (isNew) {
                // A used future parent blocks the downgrade: checked through
                // ProBudgetControlHelper under the new control mode, else by any performentry rows
                // on the item's perform record.
                boolean isUsage = ProBudgetControlHelper.checkBudgetItemIsUsage(budgetItem);
                if (isUsage) {
                    errorTip = ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。",
                            "BudgetBillPlugin_35", "pmgt-pmas-formplugin", new Object[0]);
                }
            } else {
                if (budgetItem != null) {
                    budgetItem = BusinessDataServiceHelper.loadSingle(
                            Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                    DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");
                    if (performEntry != null && performEntry.size() > 0) {
                        errorTip = ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。",
                                "BudgetBillPlugin_35", "pmgt-pmas-formplugin", new Object[0]);
                    }
                }
            }

        }
        return errorTip;
    }

    /**
     * 获取当前行之前最近的同级行
     */
    public static DynamicObject getBrother(DynamicObject currentNode, DynamicObjectCollection collection) {
        // Scanning starts at index seq minus 2, the row just above when seq counts from 1; e.g.
        // seq 5 starts at index 3 and walks down to 0, returning null when no row has the same
        // pid.
        DynamicObject brother = null;
        for (int i = currentNode.getInt("seq") - 2; i >= 0; i--) {
            if (StringUtils.equals(currentNode.getString("pid"), collection.get(i).getString("pid"))) {
                brother = collection.get(i);
                break;
            }
        }
        return brother;
    }

    /**
     * Refuses to delete reference rows or overall-budget rows. If every selected row is such a row
     * a tip is shown; if only some are, an OK/Cancel confirm offers to delete the rest through
     * DELETEROWCALLBACKID. Either way the operation is cancelled; only a selection free of such
     * rows, or no selection, reaches the helper's delete.
     */
    private void deleteRow(BeforeDoOperationEventArgs args, int[] selectRows, List<Integer> presOrIsPrevIndex) {
        //新增的可删，下阶段参照上阶段的不可删，涉及情况：新增时带出，修改时删除，新增时手动选择明细。
        if (selectRows.length > 0) {
            //如果选择了这种数据提示所选的预算为参照带出的支出预算，不可删除，请将对应预算金额变为0
            if (presOrIsPrevIndex.size() > 0) {
                if (presOrIsPrevIndex.size() == selectRows.length) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("选中的行均为%1$s带入的明细，不可删除，请将金额设为0。",
                                            "BudgetBillPlugin_36", "pmgt-pmas-formplugin", new Object[0]),
                                    this.getIsPresOrIsPrevTip()));
                } else {
                    // One-based row numbers of the reference rows go into the confirm text, e.g.
                    // indexes 2 and 5 give 3,5.
                    String indexes = presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1)).collect(Collectors.joining(","));
                    String tip = String.format(ResManager.loadKDString("第%1$s行明细来自“%2$s”，不可删除，请将金额设为0。" +
                            "系统将删除其他明细，是否继续？", "BudgetBillPlugin_37", "pmgt-pmas-formplugin", new Object[0]),
                            indexes, this.getIsPresOrIsPrevTip());
                    ConfirmCallBackListener deleteCallback = new ConfirmCallBackListener(BudgetBillPlugin.DELETEROWCALLBACKID, this);
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, deleteCallback);
                }
                args.setCancel(true);
                return;
            }
            //如果是总体预算变更，总体预算带入的明细不可删除
            List<Integer> isTotalIndex = this.isTotal(selectRows);
            if (isTotalIndex.size() > 0) {
                if (isTotalIndex.size() == selectRows.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的行均为总体预算带入的明细，不可删除，请将金额设为0。",
                            "BudgetBillPlugin_38", "pmgt-pmas-formplugin", new Object[0]));
                } else {
                    String index = isTotalIndex.stream().map(i -> String.valueOf(i + 1)).collect(Collectors.joining(","));
                    String tip = String.format(ResManager.loadKDString("第%1$s行明细来自“总体预算”，不可删除，请将金额设为0。" +
                            "系统将删除其他明细，是否继续？", "BudgetBillPlugin_39", "pmgt-pmas-formplugin", new Object[0]), index);
                    ConfirmCallBackListener delCallback = new ConfirmCallBackListener(BudgetBillPlugin.DELETEROWCALLBACKID, this);
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, delCallback);
                }
                args.setCancel(true);
                return;
            }
        }
        // The helper is given DELETEROW as id, and confirmCallBack routes a DELETEROW result to
        // deleteRowConfirm.
        BudgetEntryOperateHelper.deleteRow(this, "treeentryentity", "budgetamount", "totalamount", BudgetBillPlugin.DELETEROW, true);
    }

    /**
     * Adds a sub-row under the single selected row unless its budget item is in use. Outside the
     * new control mode, performentry rows on the perform record block it. Under it, the project's
     * control record is searched for the item and a positive occupied amount throws. With no or
     * several selected rows, or no item, the row is added unchecked.
     */
    private void addRow(int[] selectRows) {
        //新增下一级预算项校验是否已发生预算占用
        if (selectRows.length == 1) {
            Object projectObj = this.getModel().getValue("project");
            int selectRowIndex = selectRows[0];
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
            DynamicObject entry = treeEntryEntity.get(selectRowIndex);
            //当前预算项
            DynamicObject budgetItem = entry.getDynamicObject("projectbudgetitem");
            if (budgetItem != null) {
                // A row with an item but no project on the bill returns without adding anything.
                if (projectObj == null) {
                    return;
                }
                DynamicObject project = (DynamicObject) projectObj;
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
                if (!isNew) {
                    budgetItem = BusinessDataServiceHelper.loadSingle(
                            Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                    DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");
                    if (performEntry != null && performEntry.size() > 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。",
                                        "BudgetBillPlugin_40", "pmgt-pmas-formplugin", new Object[0]));
                    }
                } else {
                    Object sourceTypeObj = this.getModel().getValue("sourcetype");
                    if (sourceTypeObj != null) {
                        DynamicObjectCollection details = null;
                        // The control record type is IN for income bills and OUT for every other
                        // kind, overall bills included; overall bills read the overall control
                        // record, yearly bills the yearly one, narrowed by year when a year is
                        // set.
                        String sourceType = StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceTypeObj.toString())
                                ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
                        if (StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(), sourceTypeObj.toString())) {
                            QFilter qFilter = new QFilter("tbudgettype", "=", sourceType);
                            qFilter.and("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                            DynamicObject totalBudgetCtrl =
                                    BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
                            if (totalBudgetCtrl != null) {
                                details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                            }
                        } else {
                            QFilter qFilter = new QFilter("ybudgettype", "=", sourceType);
                            qFilter.and("yproject", "=", Long.parseLong(project.getPkValue().toString()));
                            Object yearObj = this.getModel().getValue("year");
                            if (yearObj != null) {
                                qFilter.and("yyear", "=", yearObj);
                            }
                            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",
                                    new QFilter[]{qFilter});
                            if (yearBudgetCtrl != null) {
                                details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                            }
                        }
                        if (details != null && !details.isEmpty()) {
                            long budgetItemId = Long.parseLong(budgetItem.getPkValue().toString());
                            Optional<DynamicObject> first = details.stream().filter(o -> o.getDynamicObject("budget") != null)
                                    .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == budgetItemId).findFirst();
                            if (first.isPresent()) {
                                DynamicObject entryCtrl = first.get();
                                // Overall control reads occupyamt and yearly control
                                // preoccupyusageamt; e.g. 0 allows the sub-row and 0.01 throws.
                                String amountId = StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(), sourceTypeObj.toString()) ? "occupyamt" : "preoccupyusageamt";
                                BigDecimal occupyAmt = entryCtrl.getBigDecimal(amountId);
                                if (occupyAmt.compareTo(BigDecimal.ZERO) > 0) {
                                    throw new KDBizException(
                                            ResManager.loadKDString("该预算项已发生预算占用，无法添加下级预算项。",
                                                    "BudgetBillPlugin_41", "pmgt-pmas-formplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }
        // After adding, the amount and every change column are rolled up again and the budget
        // total is written to the header.
        BudgetEntryOperateHelper.addRow(this.getView(), "treeentryentity", "budgetamount",
                true, ADDSUBORDINATE);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
        BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                "treeentryentity", "budgetamount"); //预算总额
        BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                "treeentryentity", "itemtotalamount");
        BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                "treeentryentity", "sichangeamount");
        BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                "treeentryentity", "vichangeamount");
        BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
    }

    /**
     * Submit needs a stage and a version that no other bill of this kind already holds for the
     * project, stage and, for yearly kinds, year.
     */
    private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
        Object budgetStage = this.getModel().getValue("budgetstage");
        if (budgetStage == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。",
                    "BudgetBillPlugin_42", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        if (this.isProjectAndVersionRepeat(version)) {
            // The version is shown at one decimal, e.g. 2 as 2.0.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前项目已存在%1$s版本的单据。",
                    "BudgetBillPlugin_43", "pmgt-pmas-formplugin", new Object[0]), version.setScale(1).toString()));
            args.setCancel(true);
            return;
        }
    }

    /**
     * Save adds a non-blank bill number to the submit checks; the first failure cancels the save
     * with a tip.
     */
    private void beforeDoSave(BeforeDoOperationEventArgs args, Object number) {
        //在进行保存时，校验是否有预算阶段和单据编号
        if (number == null || "".equals(number.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“单据编号”。",
                    "BudgetBillPlugin_44", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        } else {
            Object budgetStage = this.getModel().getValue("budgetstage");
            if (budgetStage == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。",
                        "BudgetBillPlugin_42", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            if (this.isProjectAndVersionRepeat(version)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。当前项目已存在%1$s版本的单据。",
                        "BudgetBillPlugin_45", "pmgt-pmas-formplugin", new Object[0]), version.setScale(1).toString()));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 判断当前行的参照来源
     *
     * @return -1：非参照带入，0：来自上阶段参照(ispres)，1：来自上版本参照(isprev)，2：两者都是；当前行未标记时沿上级行查找
     */
    private int isCurrentRowFromPre(int selectRowIndex) {
        int isFromPre = BudgetBillPlugin.NOTPREVANDPRES;
        Boolean isPrev = (Boolean) this.getModel().getValue("isprev", selectRowIndex);
        Boolean isPres = (Boolean) this.getModel().getValue("ispres", selectRowIndex);
        // e.g. a row marked both ways gives -1 + 2 + 1 = 2.
        if (isPrev) {
            isFromPre += 2;
        }
        if (isPres) {
            isFromPre++;
        }
        // An unmarked row takes its code from the nearest marked ancestor, found by following pid
        // links until a pid of 0 or null, which returns -1.
        if (!isPres && !isPrev) {
            String pid = this.getModel().getEntryRowEntity("treeentryentity", selectRowIndex).getString("pid");
            while (true) {
                if ("0".equals(pid) || pid == null) {
                    return isFromPre;
                }
                DynamicObject entry = this.getEntryById(pid);
                if (entry != null) {
                    isPres = entry.getBoolean("ispres");
                }
                if (entry != null) {
                    isPrev = entry.getBoolean("isprev");
                }
                if (isPrev) {
                    isFromPre += 2;
                }
                if (isPres) {
                    isFromPre++;
                }
                if (isPrev || isPres) {
                    return isFromPre;
                }
                if (entry != null) {
                    pid = entry.getString("pid");
                }
            }

        } else {
            return isFromPre;
        }
    }

    /**
     * Linear search on the entry id as text; returns null for a null id or when no row matches.
     */
    private DynamicObject getEntryById(String id) {
        DynamicObject parent = null;
        if (id == null) {
            return parent;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject ob : entries) {
            if (id.equals(ob.getString("id"))) {
                parent = ob;
                break;
            }
        }
        return parent;
    }

    /**
     * After moves the amount lock is applied again; after moves, additions and deletions the
     * footer sums are recomputed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case BudgetBillPlugin.MOVEENTRYUP:
            case BudgetBillPlugin.MOVEENTRYDOWN:
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
                setBudgetEntrySumRow();
                break;
            case ADDROW:
            case ADDSUBORDINATE:
            case DELETEROW:
                setBudgetEntrySumRow();
            default:
                break;
        }
    }

    /**
     * Hooks F7 selection on stage, project and budget item so beforeF7Select can filter their
     * lists; viewing project detail is cancelled and the project detail form from ProjectHelper is
     * shown instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit budgetStage = this.getControl("budgetstage");
        budgetStage.addBeforeF7SelectListener(this);
        BasedataEdit parentPro = this.getControl("project");
        parentPro.addBeforeF7SelectListener(this);
        parentPro.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit budgetitem = this.getControl("budgetitem");
        budgetitem.addBeforeF7SelectListener(this);
    }

    /**
     * Routes confirm results by callback id to template import, row deletion, item import, or the
     * deferred project and stage switches.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case BudgetBillPlugin.IMPORTFROMTPL:
                if (MessageBoxResult.Yes.equals(result)) {
                    Object sourceType = this.getModel().getValue("sourcetype");
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, BudgetBillPlugin.IMPORTFROMTPL);
                }
                break;
            case BudgetBillPlugin.DELETEROW:
                this.deleteRowConfirm(result);
                break;
            // The selection is read again when the dialog closes, narrowed to rows that are
            // neither reference nor overall-budget rows, reselected and passed to the helper's
            // delete; if nothing remains nothing is deleted. E.g. selection 1, 2, 4 with row 2
            // from the previous stage deletes rows 1 and 4.
            case BudgetBillPlugin.DELETEROWCALLBACKID:
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    List<Integer> presOrIsPrev = this.isPresOrIsPrev(selectRows);
                    List<Integer> isTotal = this.isTotal(selectRows);
                    ArrayList<Integer> deletes = new ArrayList<>();
                    for (int i = 0; i < selectRows.length; i++) {
                        // Keeps only the selected rows that are neither reference rows nor
                        // total-budget rows.
                        if (!presOrIsPrev.contains(selectRows[i]) && !isTotal.contains(selectRows[i])) {
                            deletes.add(selectRows[i]);
                        }
                    }
                    if (deletes.size() == 0) {
                        break;
                    }
                    int[] dels = deletes.stream().mapToInt(Integer::intValue).toArray();
                    // The grid state is cleared before the narrowed rows are selected, so the
                    // helper reads only those rows as selected.
                    treeEntryGrid.clearEntryState();
                    treeEntryGrid.selectRows(dels, 0);
                    BudgetEntryOperateHelper.deleteRow(this, "treeentryentity", "budgetamount", "totalamount", BudgetBillPlugin.DELETEROW, true);
                }
                break;
            case BudgetBillPlugin.ADDBUDGET:
                if (MessageBoxResult.Yes.equals(result)) {
                    this.importBudgetItem();
                }
                break;
            case "project":
                // Ids come from the page cache written by propertyChanged. Yes loads the new
                // project and applies it; No loads the old one and sets it between beginInit and
                // endInit, so the restore does not run the project handler and its confirm again.
                String newProject = this.getPageCache().get("newproject");
                String oldProject = this.getPageCache().get("oldproject");
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject project = StringUtils.isBlank(newProject) ? null : BusinessDataServiceHelper.loadSingle(newProject, "bd_project");
                    this.changeProject(project);
                } else {
                    this.getModel().beginInit();
                    DynamicObject project = StringUtils.isBlank(oldProject) ? null : BusinessDataServiceHelper.loadSingle(oldProject, "bd_project");
                    this.getModel().setValue("project", project);
                    this.getModel().endInit();
                    this.getView().updateView("project");
                }
                break;
            case "budgetstage":
                // Same flow for stages, loading the cached ids as pmbs_budgetstage records.
                String oldStage = this.getPageCache().get("oldstage");
                String newStage = this.getPageCache().get("newstage");
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject stage = StringUtils.isBlank(newStage) ? null : BusinessDataServiceHelper.loadSingle(newStage, "pmbs_budgetstage");
                    this.changeBudgetStage(stage);
                } else {
                    this.getModel().beginInit();
                    DynamicObject stage = StringUtils.isBlank(oldStage) ? null : BusinessDataServiceHelper.loadSingle(oldStage, "pmbs_budgetstage");
                    this.getModel().setValue("budgetstage", stage);
                    this.getModel().endInit();
                    this.getView().updateView("budgetstage");
                }
                break;
            default:
                break;
        }
    }

    /**
     * On Yes deletes the selected rows together with all their descendants, then recomputes parent
     * amounts, locks the amount column, writes the new total to the header and reapplies the total
     * field's state.
     */
    private void deleteRowConfirm(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
                    this.getModel().getEntryEntity("treeentryentity"));
            IDataModel model = this.getModel();
            int i = 0;
            // Copies the index set into an array in the set's iteration order.
            int[] deleteRows = new int[allChildRowIndex.size()];
            Iterator<Integer> iterator = allChildRowIndex.iterator();
            while (iterator.hasNext()) {
                deleteRows[i] = iterator.next();
                i++;
            }
            // Parents are collected before deleteEntryRows because the selected rows no longer
            // exist afterwards.
            Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(),
                    selectRows, "treeentryentity");
            ((IEntryOperate) model).deleteEntryRows("treeentryentity", deleteRows);
            this.getModel().updateCache();
            BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet,
                    "treeentryentity", "budgetamount");
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
            BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
                    "treeentryentity", "budgetamount");
            BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
        }
    }

    /**
     * Routes dialog results by action id; after an item import the total is rolled up again and
     * written to the header, and after an Excel import the footer is refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BudgetBillPlugin.IMPORTBUDGETITEM:
                this.importBudgetItemCloseCallBack(e);
                //合计区金额不可编辑
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");

                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                break;
            case BudgetBillPlugin.IMPORTFROMTPL:
                this.importFromTplCloseCallBack(e);
                break;
            case BudgetBillPlugin.IMPORTEXCEL:
                this.importExcelCloseCallBack(e);
                this.setBudgetEntrySumRow();
                break;
            default:
                break;
        }
    }

    /**
     * 预算明细看的金额合计
     */
    protected void setBudgetEntrySumRow() {
        EntryGrid budgetOutEntry = this.getControl("treeentryentity");
        DynamicObjectCollection details = this.getModel().getEntryEntity("treeentryentity");
        // An empty tree entry returns without touching the footer.
        if (details.isEmpty()) {
            return;
        }
        // Each footer column sums root rows (pid 0) only, e.g. roots of 100 and 50 with a child of
        // 30 under the first give 150.
        BigDecimal itemTotalAmount = details.stream().filter(o -> o.getLong("pid") == 0).map(
                o -> o.getBigDecimal("itemtotalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        BigDecimal totalAmount = details.stream().filter(o -> o.getLong("pid") == 0).map(
                o -> o.getBigDecimal("budgetamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        //变更类字段金额合计
        BigDecimal vChangeAmount = details.stream().filter(o -> o.getLong("pid") == 0).map(
                o -> o.getBigDecimal("vichangeamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        BigDecimal preVAmount = details.stream().filter(o -> o.getLong("pid") == 0).map(
                o -> o.getBigDecimal("viamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        BigDecimal presAmount = details.stream().filter(o -> o.getLong("pid") == 0).map(
                o -> o.getBigDecimal("siamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Each sum is formatted with the bill currency and the map becomes the grid's float-bottom
        // row.
        Map<String, String> floatBottomData = new HashMap<>();
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        floatBottomData.put("itemtotalamount", CurrencyFormatUtil.getAfterFormatString(currency, itemTotalAmount));
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

    /**
     * Fills rows from an uploaded Excel file. A null or blank url returns without changes.
     */
    private void importExcelCloseCallBack(ClosedCallBackEvent e) {
        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
        // The file's header row must match getHeader; a mismatch shows a tip and leaves the rows
        // as they are.
        boolean flag = BudgetEntryOperateHelper.checkTitle(title, this.getHeader());
        if (flag) {
            //通过excel文件构建Tree
            Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, this.getView(), "budget");
            // A null tree leaves the rows unchanged with no message.
            if (tree != null) {
                BudgetEntryOperateHelper.fillEntryData(this.getView(), "treeentryentity",
                        "budgetitemname", tree, "budget");
                //金额列不可编辑
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                //合计区金额不可编辑
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。",
                            "BudgetBillPlugin_46", "pmgt-pmas-formplugin", new Object[0]));
        }
    }

    /**
     * Fills rows from the template chosen in the list; nothing changes when no template was
     * chosen.
     */
    private void importFromTplCloseCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (tplRowCollection == null || tplRowCollection.size() == 0) {
            return;
        }
        // Only the first selected template is used, and the header total is set to zero after
        // filling.
        Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
        BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", this.getView(),
                "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
        //金额列不可编辑
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
        //合计区金额不可编辑
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), "totalamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
    }

    /**
     * Selected row indexes are turned into ids first because inserting item trees shifts indexes;
     * each id is looked up again before its insert and ids no longer found are skipped.
     */
    private void importBudgetItemCloseCallBack(ClosedCallBackEvent e) {
        //已选中的
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        ArrayList<Object> selectRowIds = new ArrayList<>(16);
        //已选中的ID（用于当后面加完子级的插入行后，回填使用，）
        for (int index : selectRows) {
            selectRowIds.add(this.getModel().getEntryRowEntity("treeentryentity", index).getPkValue());
        }

        ListSelectedRowCollection listSelectedRowCollection =
                (ListSelectedRowCollection) e.getReturnData();
        if (listSelectedRowCollection == null) {
            return;
        }
        // The chosen items form one tree. With no row selected each root joins the top level;
        // otherwise the tree is inserted under every selected row, which is then expanded.
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();

        //构建tree
        Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
        //什么都没选，就直接加到根节点下
        if (selectRows.length == 0) {
            List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
            if (allRootNode != null) {
                for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                    BudgetEntryOperateHelper.fillRootNode(this.getView(), "treeentryentity",
                            "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", rootNode);
                }
            }
        } else { //选中了某条后再添加子级
            for (Object rowId : selectRowIds) {
                int row =
                        BudgetEntryOperateHelper.findRowIndexById(rowId, this.getModel().getEntryEntity("treeentryentity"));
                if (row != -1) {
                    BudgetEntryOperateHelper.insertBudgetItemTree(this.getView(), "treeentryentity", "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", budgetItemTree, row);
                    treeEntryGrid.expand(row);
                }
            }
        }
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
    }

    /**
     * Fills rows from the template matched to the project category and this bill's source type,
     * with the total at zero; with no category or no template the tree stays as it is.
     */
    private void fillEntryByProTemplate(DynamicObject projectObj) {
        //项目有项目分类时按分类对应的预算模板填充
        if (projectObj.getDynamicObject("group") != null) {
            Object projectKindId = projectObj.getDynamicObject("group").getPkValue();
            Object sourceType = this.getModel().getValue("sourcetype");
            //加载模板
            DynamicObject tpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(sourceType, projectKindId);
            if (tpl != null) {
                BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", this.getView(),
                        "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", this.getView());
                BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "treeentryentity", "totalamount");
            }
        }
    }

    /**
     * Presets the stage only for a project with no valid budget of this kind; otherwise the stage
     * is cleared. The value is set between beginInit and endInit and changeBudgetStage is then
     * called directly, so a null stage clears amounts and rows while a stage loads the first or
     * reference rows.
     */
    private void setDefaultBudgetStage(DynamicObject project) {
        //获取参照阶段
        DynamicObject[] existedProBudgets = this.getCurProjectBudgets(project);
        DynamicObject defaultBudgetStage = null;
        if (existedProBudgets == null || existedProBudgets.length == 0) {
            defaultBudgetStage = getDefaultBudgetStage(project);
        }
        this.getModel().beginInit();
        this.getModel().setValue("budgetstage", defaultBudgetStage);
        this.getModel().endInit();
        //如果没有参照带出第一阶段提示显示“参照”
        this.getView().updateView("budgetstage");
        changeBudgetStage(defaultBudgetStage);
    }

    /**
     * The default is the stage on the first budget entry of the project approval. An approval with
     * no budget entry gives the enabled, checked stage with the lowest seqno, and no approval
     * gives null.
     */
    private DynamicObject getDefaultBudgetStage(DynamicObject project) {
        DynamicObject defaultBudgetStage = null;
        if (project != null) {
            QFilter filter = new QFilter("pro", "in", project.getPkValue());
            DynamicObject[] projectApproval = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro,pro.id",
                    new QFilter[]{filter});
            if (projectApproval != null && projectApproval.length > 0) {
                DynamicObjectCollection entries = projectApproval[0].getDynamicObjectCollection("budgetentry");
                if (entries != null && entries.size() > 0) {
                    defaultBudgetStage = (DynamicObject) entries.get(0).get("budgetstages");
                } else {
                    QFilter enableFilter = new QFilter("enable", "=", EnableEnum.Enable);
                    QFilter statusFilter = new QFilter("status", "=", kd.bos.org.model.StatusEnum.Checked);
                    DynamicObject[] budgetstages = BusinessDataServiceHelper.load("pmbs_budgetstage",
                            "id,seqno", new QFilter[]{enableFilter, statusFilter}, "seqno");
                    defaultBudgetStage = budgetstages[0];
                }
            }
        }
        return defaultBudgetStage;
    }


    /**
     * Finds the checked bill of this kind at the highest stage below the given one; e.g. checked
     * bills at stages 1 and 3 give stage 3 for current stage 4 and stage 1 for current stage 2.
     * Returns null for no stage, no project or no match. It filters on billstatus, where
     * getCurProjectBudgets filters on isvalid.
     */
    private DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage) {
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) {
            return null;
        }
        if (project != null) {
            //取该项目下最接近的预算阶段的预算数据作为预算参照
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", getBudgetSourceType());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter seqnoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            DynamicObject[] query = BusinessDataServiceHelper.load("pmas_budget", "id",
                    new QFilter[]{proFilter, typeFilter, statusFilter, seqnoFilter},
                    "budgetstage.seqno desc", 1);
            if (query != null && query.length > 0) {
                DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(query[0].getPkValue(), "pmas_budget");
                preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
            }
        }
        return preBudgetStage;
    }

    /**
     * Looks for another bill of this kind with the same project and version, the same stage when
     * one is set and, for yearly kinds, the same year value. A saved bill excludes its own id,
     * while a pk of 0 is treated as unsaved; without a project the result is false.
     */
    private boolean isProjectAndVersionRepeat(BigDecimal version) {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project != null) {
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            qFilter.and(new QFilter("version", "=", version));
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                Date curYear = (Date) this.getModel().getValue("year");
                qFilter.and(new QFilter("year", "=", curYear));
            }
            DynamicObject budgetstage = (DynamicObject) this.getModel().getValue("budgetstage");
            if (budgetstage != null) {
                qFilter.and("budgetstage", "=", budgetstage.getPkValue());
            }
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue != null && !"0".equals(pkValue.toString())) {
                qFilter.and(new QFilter("id", "!=", pkValue));
            }
            qFilter.and(new QFilter("sourcetype", "=", getBudgetSourceType()));
            return QueryServiceHelper.exists("pmas_budget", new QFilter[]{qFilter});
        }
        return false;
    }

    /**
     * Maps the form id to the source type value; other form ids give an empty string.
     */
    private String getBudgetSourceType() {
        String type = "";
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "pmas_inbudget":
                type = BudgetSourceTypeEnum.IN.getValue();
                break;
            case "pmas_outbudget":
                type = BudgetSourceTypeEnum.OUT.getValue();
                break;
            case "pmas_totalbudget":
                type = BudgetSourceTypeEnum.TOTAL.getValue();
                break;
            default:
                break;
        }
        return type;
    }


    /**
     * Narrows F7 lists for stage and budget item, and cancels the stage picker when a required
     * field is still empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        switch (name) {
            // The stage list is limited to stages on the project approval's budget entries.
            // Without a project, or for yearly kinds without a year, the picker is cancelled with
            // a tip.
            case "budgetstage":
                //从立项审批涉及的所有预算阶段组里面选，
                if (project != null) {
                    DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                            "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    if (projectApproval != null) {
                        DynamicObjectCollection entries = projectApproval.getDynamicObjectCollection("budgetentry");
                        Set<Object> ids = entries.stream().filter(o -> o.getDynamicObject("budgetstages") != null).map(o ->
                                o.getDynamicObject("budgetstages").getPkValue()).collect(Collectors.toSet());
                        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。",
                            "BudgetBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())) {
                    Date budgetYear = (Date) this.getModel().getValue("year");
                    if (budgetYear == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择年度。",
                                "BudgetBillPlugin_47", "pmgt-pmas-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "budgetitem":
                // The item list is limited to items in the project category's control setting: its
                // income list for pmas_inbudget, its expenditure list for other entities. No
                // setting, or an empty list, leaves the list unfiltered.
                if (project != null) {
                    DynamicObject[] settings = null;
                    DynamicObject projectKind = project.getDynamicObject("group");
                    if (projectKind != null) {
                        settings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting",
                                "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                                new QFilter[]{new QFilter("projectkind", "=", projectKind.getPkValue())});
                    }
                    if (settings != null && settings.length > 0) {
                        List<Object> entryIds;
                        if (StringUtils.equals(this.getView().getEntityId(), "pmas_inbudget")) {
                            DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("intreeentryentity");
                            entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
                        } else {
                            DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                            entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
                        }
                        if (entryIds.size() > 0) {
                            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the pmbs_budgetitem list with IMPORTBUDGETITEM as close callback. When the project
     * category has a control setting, the list is limited to its items, chosen by entity as in
     * beforeF7Select, and to enabled items; without one every item is listed.
     */
    private void importBudgetItem() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "pmbs_budgetitem", true, 3, true);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject[] settings = null;
        if (project != null) {
            DynamicObject projectKind = project.getDynamicObject("group");
            if (projectKind != null) {
                settings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting",
                        "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                        new QFilter[]{new QFilter("projectkind", "=", projectKind.getPkValue())});
            }
        }
        if (settings != null && settings.length > 0) {
            List<Object> entryIds;
            if (StringUtils.equals(this.getView().getEntityId(), "pmas_inbudget")) {
                DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("intreeentryentity");
                entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, BudgetBillPlugin.IMPORTBUDGETITEM);
            listShowParameter.setCloseCallBack(closeCallBack);
            if (entryIds.size() > 0) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
            this.getView().showForm(listShowParameter);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, BudgetBillPlugin.IMPORTBUDGETITEM);
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 根据项目配置填充本年度新增预算分录
     */
    private void fillCurBudgetEntry(Long projectId, DynamicObjectCollection lastEntries, boolean isAdjust) {
        // Works on the live entry collection: control details are built into it, previous rows are
        // synced when given, then it is sorted and pushed back through updateEntryCache and
        // updateView with the tree expanded.
        DynamicObjectCollection curDetails = this.getModel().getEntryEntity("treeentryentity");
        // Every form other than pmas_inbudget, overall included, uses OUT control details.
        String sourceType = StringUtils.equals("pmas_inbudget", this.getView().getFormShowParameter().getFormId())
                ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        ProBudgetControlHelper.dealCtrlDetailToTree(curDetails, projectId, sourceType);
        if (lastEntries != null && !lastEntries.isEmpty()) {
            ProBudgetControlHelper.synCtrlDetailToBill(curDetails, lastEntries, isAdjust);
        }
        if (!curDetails.isEmpty()) {
            // Sorting compares budgetitemnum as text, so 10 sorts before 9 and 1.10 before 1.2.
            curDetails.sort(Comparator.comparing(o -> o.getString("budgetitemnum")));
        }
        this.getModel().updateEntryCache(curDetails);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
    }

}
