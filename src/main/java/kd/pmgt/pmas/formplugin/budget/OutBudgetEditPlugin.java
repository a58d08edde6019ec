/*
 * Drives the edit form of an outgoing (支出) budget bill. It pre-fills control rows when the form is
 * opened to adjust an existing bill, sets which control-entry columns are visible and mandatory
 * from the split type and control mode, and reacts to field changes, F7 pickers and popup forms.
 * The control rows in controlinfoentry are the working data. On save or submit, setRealBudgetEntry
 * rebuilds realbudgetentry from them, using checkIsRepeat to merge rows that share budget item,
 * organisation, period and project. The summarybudget operation sums control-row amounts per
 * budget item into the treeentryentity tree through mergeToBudgetEntry, asking for confirmation
 * first when the tree already has rows.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.TimeUtils;

/**
 * 支出预算表单插件
 *
 */
public class OutBudgetEditPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

    /**
     * Used only in click, to log the parameters handed to the shared-dimension project picker.
     */
    private static final Log logger = LogFactory.getLog(OutBudgetEditPlugin.class);


    /**
     * Acts only when the form was opened with an adjustId custom parameter: it copies four header
     * settings from that outgoing budget and then seeds the control entry from the project's valid
     * pmco_budgetrecord. Without adjustId the new bill is left exactly as the platform created it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object adjustId = getView().getFormShowParameter().getCustomParam("adjustId");
        if (adjustId != null) {
            //获取到要调整的支出预算信息
            DynamicObject oldObj = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_outbudget");
            //预算拆分方式
            getModel().setValue("splittype", oldObj.getString("splittype"));
            //预算控制方式
            getModel().setValue("budgetcontrolmode", oldObj.get("budgetcontrolmode"));
            //项目成本管控方式
            getModel().setValue("projectcostcontrol", oldObj.get("projectcostcontrol"));
            //使用原项目申请日期
            getModel().setValue("projectapplydate", oldObj.get("projectapplydate"));
            // The project is read from the new bill, not from the adjusted one; with no project no
            // budget record can be found, so the control entry stays empty while the copied header
            // settings remain.
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            if (project == null) {
                return;
            }
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            qFilter.and(new QFilter("isvalid", "=", true));
            // A single record matching the project and isvalid is loaded; when none exists, no
            // control rows are added.
            DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
            if (budgetRecord != null) {
                DynamicObjectCollection realInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
                DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
                DynamicObjectType dynamicObjectType = controlInfoEntry.getDynamicObjectType();
                // Total undertaken amount over all real rows, used as the base for every row's
                // percentage; for rows of 300 and 700 it is 1000, giving ratios of 30 and 70.
                BigDecimal afterSum = realInfoEntry.stream().map(dyn -> dyn.getBigDecimal("realundertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                String sourceType = BudgetSourceTypeEnum.OUT.getValue();
                QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
                DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                        "number,name,parent,currency", new QFilter[]{projectFilter, sourceTypeFilter});
                // Maps project budget name to primary key so that each control row can resolve
                // ctrlprobudgetitem from its realprobudgetname; when two budgets share a name the
                // later one loaded wins, and a name with no match leaves the field null.
                Map<String, Object> projectBudgetMap = new HashMap<>(10);
                for (DynamicObject projectBudget : projectBudgets) {
                    projectBudgetMap.put(projectBudget.getString("name"), projectBudget.getPkValue());
                }
                // Each real row becomes one control row whose before and current amounts are
                // equal, so the adjustment starts from the recorded state with no difference.
                for (DynamicObject realInfo : realInfoEntry) {
                    DynamicObject controlInfo = new DynamicObject(dynamicObjectType);
                    controlInfo.set("ctrlbudgetitem", realInfo.get("realbudgetitem"));
                    controlInfo.set("ctrlbudgetitemname", realInfo.get("realprobudgetname"));
                    String proBudgetName = realInfo.getString("realprobudgetname");
                    controlInfo.set("ctrlprobudgetitem", projectBudgetMap.get(proBudgetName));
                    controlInfo.set("undertakeorg", realInfo.get("realundertakeorg"));
                    controlInfo.set("undertakeperiod", realInfo.get("realundertakeperiod"));
                    BigDecimal underTakeAmt = realInfo.getBigDecimal("realundertakeamt");
                    controlInfo.set("beforeamt", underTakeAmt);
                    controlInfo.set("currentamt", underTakeAmt);
                    // Ratios are filled only for a positive total, which also avoids dividing by
                    // zero; for 250 out of 1000 the quotient 0.2500000000 times 100 gives
                    // 25.0000000000.
                    if (afterSum.compareTo(BigDecimal.ZERO) > 0) {
                        controlInfo.set("beforeratio",
                                underTakeAmt.divide(afterSum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                        controlInfo.set("currentratio",
                                underTakeAmt.divide(afterSum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                    }
                    controlInfo.set("entryproname", realInfo.get("realproname"));
                    controlInfo.set("entrypronumber", realInfo.get("realpronumber"));
                    Object realProId = realInfo.get("realproid");
                    // A blank project id is stored as 0L, so entryproid is never left null.
                    if (realProId == null || StringUtils.isEmpty(realProId.toString())) {
                        realProId = 0L;
                    }
                    controlInfo.set("entryproid", realProId);
                    // Rows seeded here are marked as not added in this session, which is what the
                    // deletecontrolinfoentry check in beforeDoOperation tests before allowing a
                    // delete.
                    controlInfo.set("thisnew", "0");
                    controlInfoEntry.add(controlInfo);
                }
            }
        }
    }

    /**
     * Runs after the data is bound so that the mandatory and visibility rules see the loaded
     * splittype and budgetcontrolmode values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        controlBudgetItemMustInput();
        setControlinfoentryVisible();
    }

    /**
     * 需要控制预算项目、预算项目名称、项目名称是否必录
     */
    protected void controlBudgetItemMustInput() {
        //预算拆分方式
        String splitType = getModel().getDataEntity().getString("splittype");
        // Both header values decide the rules below; a value matching none of the listed enum
        // values leaves all three fields optional.
        String budgetcontrolmode = getModel().getDataEntity().getString("budgetcontrolmode");
        //预算项目
        BasedataEdit ctrlbudgetitem = getControl("ctrlbudgetitem");
        //预算项目名称
        TextEdit ctrlbudgetitemname = getControl("ctrlbudgetitemname");
        //项目名称
        TextEdit entryproname = getControl("entryproname");
        // All three fields are first made optional so a rule set for an earlier split type or mode
        // does not linger; each one is then made mandatory only by its matching value.
        if (ctrlbudgetitem != null) {
            ctrlbudgetitem.setMustInput(false);
        }
        if (ctrlbudgetitemname != null) {
            ctrlbudgetitemname.setMustInput(false);
        }
        if (entryproname != null) {
            entryproname.setMustInput(false);
        }
        // Amount-by-budget split requires the budget item name, sum split requires the budget item
        // itself; any other split type, such as total-amount split, leaves both optional.
        if (StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType) && ctrlbudgetitemname != null) {
            ctrlbudgetitemname.setMustInput(true);
        }
        if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType) && ctrlbudgetitem != null) {
            ctrlbudgetitem.setMustInput(true);
        }
        // The project name is required only in control-and-adjust mode.
        if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetcontrolmode) && entryproname != null) {
            entryproname.setMustInput(true);
        }
    }

    /**
     * Dispatches on the operation key: guards row deletion, starts the budget summary, and
     * rebuilds the real-undertaking entry before save or submit.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = getModel();
        if (StringUtils.equals("deletecontrolinfoentry", operateKey)) {
            EntryGrid controlInfoEntryGrid = getControl("controlinfoentry");
            //选中的行索引
            int[] selectRows = controlInfoEntryGrid.getSelectRows();
            // A single selected row that was not added in this session cancels the whole delete,
            // so a mixed selection removes nothing.
            for (int i : selectRows) {
                Boolean thisnew = (Boolean) model.getValue("thisnew", i);
                if (!thisnew) {
                    //不支持删除非本次新增预算控制信息
                    getView().showTipNotification(ResManager.loadKDString("无法删除非本次新增的预算控制信息。", "OutBudgetEditPlugin_0", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals("summarybudget", operateKey)) {
            // 判断分录是否存在值
            int budgetRowCount = model.getEntryRowCount("treeentryentity");
            // With existing tree rows the merge is deferred to confirmCallBack, which runs only
            // after the user confirms; an empty tree is filled directly.
            if (budgetRowCount > 0) {
                //汇总预算
                getView().showConfirm(ResManager.loadKDString("汇总预算将重新计算“预算明细金额”，是否继续？", "OutBudgetEditPlugin_1", "pmgt-pmas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("summarybudget"));
            } else {
                DynamicObjectCollection controlInfoEntry = model.getEntryEntity("controlinfoentry");
                // A null totals map is acceptable here because needReFull is false, so
                // mergeToBudgetEntry never reads it.
                mergeToBudgetEntry(controlInfoEntry, null, false);
            }
        } else if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            // The real entry is rebuilt only for control-and-occupy or control-and-adjust modes;
            // in any other mode realbudgetentry is saved as it stands.
            String budgetControlMode = dataEntity.getString("budgetcontrolmode");
            // 预算控制方式为控制&占用、控制&调整
            if (!StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode) &&
                    !StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                return;
            }
            setRealBudgetEntry(model, dataEntity, args);
        }
    }


    /**
     * 会带出实际承担信息
     */
    private void setRealBudgetEntry(IDataModel model, DynamicObject dataEntity, BeforeDoOperationEventArgs args) {
        // 清空实际承担分录
        model.deleteEntryData("realbudgetentry");
        // The real entry has already been cleared at this point, so a bill split by total amount
        // is saved with an empty real-undertaking entry.
        String splitType = dataEntity.getString("splittype");
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            // 按总金额拆分不带到实际表体
            return;
        }
        //获取表单录入的预算控制信息
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        // Each control row either adds its amounts to an existing real row or appends a new one;
        // because the check also scans rows appended earlier in this same loop, duplicates
        // collapse into the first row created for them. For example, two control rows with the
        // same item, organisation, period and project and current amounts of 100 and 50 produce
        // one real row of 150.
        for (DynamicObject controlInfo : controlInfoEntryCol) {
            //预算项目
            DynamicObject budgetitem = controlInfo.getDynamicObject("ctrlbudgetitem");
            //预算项目名称
            String ctrloutItemName = controlInfo.getString("ctrlbudgetitemname");
            //承担组织
            DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
            //承担期间
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            //项目id
            long entryproid = controlInfo.getLong("entryproid");
            //本次承担金额
            BigDecimal realundertakeamt = controlInfo.getBigDecimal("currentamt");
            //承担前金额
            BigDecimal realbeforeamt = controlInfo.getBigDecimal("beforeamt");
            // 遍历新增行，判断当前承担项目金额是否允许合并
            if (checkIsRepeat(controlInfo, budgetitem, realbeforeamt, realundertakeamt)) {
                // The amounts were already added to the matching real row, so no new row is
                // created for this control row.
                continue;
            }
            // 往实际承担信息分录中，增加一行承担信息
            int rowIndex = model.createNewEntryRow("realbudgetentry");
            // 设置实际承担分录中的值
            model.setValue("realbudgetitem", budgetitem, rowIndex);
            model.setValue("realprobudgetname", ctrloutItemName, rowIndex);
            model.setValue("realundertakeorg", undertakeOrg, rowIndex);
            model.setValue("realundertakeperiod", undertakePeriod, rowIndex);
            model.setValue("realproname", controlInfo.get("entryproname"), rowIndex);
            model.setValue("realpronumber", controlInfo.get("entrypronumber"), rowIndex);
            model.setValue("realproid", entryproid, rowIndex);
            model.setValue("realundertakeamt", realundertakeamt, rowIndex);
            model.setValue("realbeforeamt", realbeforeamt, rowIndex);
        }
        // Refreshes the grid so the rebuilt rows are shown before the operation continues.
        getView().updateView("realbudgetentry");
    }

    /**
     * 判断是否存在重复的数据
     */
    private boolean checkIsRepeat(DynamicObject controlInfo, DynamicObject budgetitem, BigDecimal realBeforeAmt,
                                  BigDecimal realUnderTakeAmt) {
        // Returns true if any real row matched; the loop does not stop at the first match, so
        // every matching row has the amounts added to it.
        boolean isContinue = false;
        int rowCount = getModel().getEntryRowCount("realbudgetentry");
        for (int i = 0; i < rowCount; i++) {
            // A missing budget item or organisation is compared as 0 on both sides, so two rows
            // that both lack an organisation count as the same organisation.
            Object budgetitemPK = budgetitem == null ? 0 : budgetitem.getPkValue();
            Object undertakeOrgPK = controlInfo.getDynamicObject("undertakeorg") == null ? 0
                    : controlInfo.getDynamicObject("undertakeorg").getPkValue();
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            Long entryproid = controlInfo.getLong("entryproid");
            Object realbudgetitemPK = getModel().getValue("realbudgetitem", i) == null ? 0
                    : ((DynamicObject) getModel().getValue("realbudgetitem", i)).getPkValue();
            Object realundertakeorgPK = getModel().getValue("realundertakeorg", i) == null ? 0
                    : ((DynamicObject) getModel().getValue("realundertakeorg", i)).getPkValue();
            if (Objects.equals(budgetitemPK, realbudgetitemPK)) {
                if (Objects.equals(undertakeOrgPK, realundertakeorgPK)) {
                    // The period test is delegated to TimeUtils.isSameMonth, and it is applied
                    // only after the item and organisation have already matched.
                    if (TimeUtils.isSameMonth(undertakePeriod, (Date) getModel().getValue("realundertakeperiod", i))) {
                        if (entryproid.equals(getModel().getValue("realproid", i))) {
                            // Both the before and the current amounts are accumulated, so the
                            // merged row carries the sums of all control rows folded into it.
                            getModel().setValue("realbeforeamt", ((BigDecimal) getModel().getValue("realbeforeamt", i)).add(realBeforeAmt), i);
                            getModel().setValue("realundertakeamt", ((BigDecimal) getModel().getValue("realundertakeamt", i)).add(realUnderTakeAmt), i);
                            isContinue = true;
                        }
                    }
                }
            }
        }
        return isContinue;
    }

    /**
     * Completes the summarybudget confirmation: it removes unflagged tree rows, remembers the item
     * totals, and then merges the control amounts with needReFull set to true.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result proceeds; any other result leaves the tree unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String key = messageBoxClosedEvent.getCallBackId();
            if (StringUtils.equals("summarybudget", key)) {
                DynamicObjectCollection budgetEntryCol = getModel().getEntryEntity("treeentryentity");
                // 汇总
                List<Integer> needDelSelRows = new ArrayList<>();
                Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
                // Rows carrying none of the ispres, isprev or istotal flags are collected for
                // deletion, while flagged rows stay so the merge updates them in place.
                for (int i = 0; i < budgetEntryCol.size(); i++) {
                    DynamicObject budgetEntry = budgetEntryCol.get(i);
                    boolean isPres = budgetEntry.getBoolean("ispres");
                    boolean isPrev = budgetEntry.getBoolean("isprev");
                    boolean isTotal = budgetEntry.getBoolean("istotal");
                    if (!isPres && !isPrev && !isTotal) {
                        needDelSelRows.add(i);
                    }
                    // Every row's itemtotalamount is remembered by budget item number before
                    // deletion, so rows recreated by the merge can get their totals back; when two
                    // rows share a number, the later one wins.
                    budgetTotalAmtMap.put(budgetEntry.getString("budgetitemnum"), budgetEntry.getBigDecimal("itemtotalamount"));

                }
                // 需要手动删除的行
                int[] delRowArr = needDelSelRows.stream().mapToInt(Integer::intValue).toArray();
                // All collected indices are removed in one call, and the cache is updated before
                // the control entry is read and merged.
                getModel().deleteEntryRows("treeentryentity", delRowArr);
                // 更新缓存
                getModel().updateCache();

                DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
                mergeToBudgetEntry(controlInfoEntry, budgetTotalAmtMap, true);
            }
        }
    }


    /**
     * 设置预算明细信息表体中列的可见性
     */
    private void setControlinfoentryVisible() {
        //拆分方式
        String splittype = (String) getModel().getValue("splittype");
        //预算项目、预算项目名称
        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splittype)) {
            // For amount-by-budget split, every control column is shown and the summarybudget
            // button is hidden.
            getView().setVisible(true, new String[]{"ctrlbudgetitem"});
            getView().setVisible(true, new String[]{"ctrlbudgetitemname"});
            getView().setVisible(true, new String[]{"undertakeorg"});
            getView().setVisible(true, new String[]{"undertakeperiod"});
            getView().setVisible(true, new String[]{"beforeamt"});
            getView().setVisible(true, new String[]{"beforeratio"});
            getView().setVisible(true, new String[]{"currentamt"});
            getView().setVisible(true, new String[]{"currentratio"});
            getView().setVisible(true, new String[]{"differenceamt"});
            getView().setVisible(true, new String[]{"controlinfocommon"});
            getView().setVisible(false, new String[]{"summarybudget"});
        } else if (SplitTypeEnum.SUMSPLIT.getValue().equals(splittype)) {
            // For sum split, the budget item name and before-ratio columns are hidden and the
            // summarybudget button is shown; any other split type changes no visibility here.
            getView().setVisible(true, new String[]{"ctrlbudgetitem"});
            getView().setVisible(false, new String[]{"ctrlbudgetitemname"});
            getView().setVisible(true, new String[]{"undertakeorg"});
            getView().setVisible(true, new String[]{"undertakeperiod"});
            getView().setVisible(true, new String[]{"beforeamt"});
            getView().setVisible(false, new String[]{"beforeratio"});
            getView().setVisible(true, new String[]{"currentamt"});
            getView().setVisible(true, new String[]{"currentratio"});
            getView().setVisible(true, new String[]{"differenceamt"});
            getView().setVisible(true, new String[]{"controlinfocommon"});
            getView().setVisible(true, new String[]{"summarybudget"});
        }
        //项目名称
        String budgetcontrolmode = (String) getModel().getValue("budgetcontrolmode");
        // The project name column is shown in control-and-adjust mode and hidden in
        // control-and-occupy mode; other modes leave it as the form defines it.
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(budgetcontrolmode)) {
            getView().setVisible(true, new String[]{"entryproname"});
        } else if (BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(budgetcontrolmode)) {
            getView().setVisible(false, new String[]{"entryproname"});
        }
    }

    /**
     * 支出预算明细合并方法
     *
     * @param controlInfoEntryCol 预算控制分录
     * @param budgetTotalAmtMap   预算项目合计值
     * @param needReFull          是否需要重新设置预算项目合计值
     */
    private void mergeToBudgetEntry(DynamicObjectCollection controlInfoEntryCol, Map<String, BigDecimal> budgetTotalAmtMap, boolean needReFull) {
        // 获取预算明细分录
        DynamicObjectCollection budgetEntryCol = getModel().getEntryEntity("treeentryentity");
        // The row type of the tree entry, needed to build rows for budget items that are not yet
        // in the tree.
        DynamicObjectType budgetEntryType = budgetEntryCol.getDynamicObjectType();
        // Running sum of all item totals, written to the header totalamount at the end.
        BigDecimal totalAllAmt = BigDecimal.ZERO;
        // key-预算项目 金额-value
        Map<String, BigDecimal> budgetAmtMap = new HashMap<>();
        // 整合预算项目
        for (int i = 0; i < controlInfoEntryCol.size(); i++) {
            // Sums currentamt per ctrlbudgetitem id and skips rows with no budget item; rows of
            // item A with 100 and 40 and a row of item B with 60 give A = 140 and B = 60, and a
            // header total of 200.
            DynamicObject controlInfoEntry = controlInfoEntryCol.get(i);
            // 预算项目
            DynamicObject ctrlBudgetItem = controlInfoEntry.getDynamicObject("ctrlbudgetitem");
            if (ctrlBudgetItem != null) {
                if (!budgetAmtMap.containsKey(ctrlBudgetItem.getString("id"))) {
                    // 本次金额
                    BigDecimal ctrlCurrentAmt = controlInfoEntry.getBigDecimal("currentamt");
                    budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
                } else {
                    // 本次金额
                    BigDecimal ctrlCurrentAmt = budgetAmtMap.get(ctrlBudgetItem.getString("id"));
                    ctrlCurrentAmt = ctrlCurrentAmt.add(controlInfoEntry.getBigDecimal("currentamt"));
                    budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
                }
            }
        }
        // 更新对应数据
        for (Map.Entry<String, BigDecimal> entry : budgetAmtMap.entrySet()) {
            // The map is a HashMap, so new tree rows are appended in no defined order.
            BigDecimal totalAmt = entry.getValue();
            totalAllAmt = totalAllAmt.add(totalAmt);
            // 表示预算信息分录是否存在当前预算项目
            boolean isExist = false;
            // Every tree row for the item has its budgetamount overwritten, not added to. The
            // change amounts are measured against siamount for ispres rows and against viamount
            // for isprev rows: a total of 140 with siamount 100 gives sichangeamount 40.
            for (int i = 0; i < budgetEntryCol.size(); i++) {
                DynamicObject budgetEntryObj = budgetEntryCol.get(i);
                DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                if (budgetItem != null) {
                    if (StringUtils.equals(budgetItem.getString("id"), entry.getKey())) {
                        isExist = true;
                        budgetEntryObj.set("budgetamount", totalAmt);
                        boolean isPres = budgetEntryObj.getBoolean("ispres");
                        boolean isPrev = budgetEntryObj.getBoolean("isprev");
                        if (isPres) {
                            // 本年初始金额
                            BigDecimal siAmount = budgetEntryObj.getBigDecimal("siamount");
                            budgetEntryObj.set("sichangeamount", totalAmt.subtract(siAmount));
                        }
                        if (isPrev) {
                            // 变更前金额
                            BigDecimal viAmount = budgetEntryObj.getBigDecimal("viamount");
                            budgetEntryObj.set("vichangeamount", totalAmt.subtract(viAmount));
                        }
                    }
                }
            }
            // An item with no tree row gets a new row with a generated id and the loaded
            // pmbs_budgetitem. Its budgetamount and vichangeamount both equal the total, since
            // there is no earlier amount.
            if (!isExist) {
                DynamicObject newBudgetEntry = new DynamicObject(budgetEntryType);
                ORM orm = ORM.create();
                long entryId = orm.genLongId(budgetEntryType);
                newBudgetEntry.set("id", entryId);
                DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_budgetitem");
                newBudgetEntry.set("budgetitem", budgetItem);
                newBudgetEntry.set("budgetamount", totalAmt);
                // Restores itemtotalamount from the map built in confirmCallBack; an item number
                // absent from that map leaves the total null.
                if (needReFull) {
                    // 需要重新设置时将预算项目合计值放入分录中
                    newBudgetEntry.set("budgetitemnum", budgetItem.getString("number"));
                    newBudgetEntry.set("itemtotalamount", budgetTotalAmtMap.get(budgetItem.getString("number")));
                }
                newBudgetEntry.set("budgetitemname", budgetItem.getString("name"));
                // 变更后金额
                newBudgetEntry.set("vichangeamount", totalAmt);
                // 新增的预算项目放入预算信息分录中
                budgetEntryCol.add(newBudgetEntry);
            }
        }
        // The cache is updated before the view refresh so the grid shows the changed collection;
        // the header total includes items whose rows already existed.
        getModel().updateEntryCache(budgetEntryCol);
        // 更新显示
        getView().updateView("treeentryentity");
        // 设置表头合计金额
        getModel().setValue("totalamount", totalAllAmt);
    }


    /**
     * 字段值变化：本次金额、项目、预算批次
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles three fields: currentamt recomputes the shares, project copies settings from its
        // approval, and budgetstage copies or clears the control rows.
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (StringUtils.equals("currentamt", propName)) {
            calCurrentratio();
        } else if (StringUtils.equals("project", propName)) {
            // If the project has no approval, the header keeps its previous split type, control
            // mode, cost-control method and apply date.
            DynamicObject proApproval = getProApproval();
            if (proApproval == null) {
                return;
            }
            //使用原项目申请日期
            getModel().setValue("projectapplydate", proApproval.get("projectapplydate"));
            //预算拆分方式
            getModel().setValue("splittype", proApproval.get("splittype"));
            //预算控制方式
            getModel().setValue("budgetcontrolmode", proApproval.get("budgetcontrolmode"));
            //项目成本管控方式
            getModel().setValue("projectcostcontrol", proApproval.get("projectcostcontrol"));
        } else if (StringUtils.equals("budgetstage", propName)) {
            // A non-null stage copies the control rows of the project's earlier outgoing budget;
            // clearing the stage empties both entries instead.
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                //是否存在项目预算
                DynamicObject pro = getModel().getDataEntity().getDynamicObject("project");
                // At most one earlier bill is returned, and only its id is loaded, so the full
                // pmas_outbudget is loaded again below.
                DynamicObject[] existedProBudgets = getCurProjectBudgets(pro);
                if (existedProBudgets != null && existedProBudgets.length > 0) {
                    //获取存在的支出预算
                    DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudgets[0].getPkValue(),
                            "pmas_outbudget");
                    Date preBudgetDate = preBudget.getDate("year");
                    Date budgetDate = (Date) getModel().getValue("year");
                    // Returns before the control entry is cleared, so existing rows stay when
                    // either bill has no year.
                    if (preBudgetDate == null || budgetDate == null) {
                        return;
                    }
                    //当前年
                    int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    // 获取已预算年
                    int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    //历史预算信息分录，复制前清除已有的预算信息
                    getModel().deleteEntryData("controlinfoentry");
                    DynamicObjectCollection oldControlInfoEntry = preBudget.getDynamicObjectCollection("controlinfoentry");
                    DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
                    DynamicObjectType dynamicObjectType = controlInfoEntry.getDynamicObjectType();
                    for (DynamicObject oldControlInfo : oldControlInfoEntry) {
                        DynamicObject controlInfo = new DynamicObject(dynamicObjectType);
                        controlInfo.set("ctrlbudgetitem", oldControlInfo.get("ctrlbudgetitem"));
                        controlInfo.set("ctrlbudgetitemname", oldControlInfo.get("ctrlbudgetitemname"));
                        controlInfo.set("ctrlprobudgetitem", oldControlInfo.get("ctrlprobudgetitem"));
                        controlInfo.set("undertakeorg", oldControlInfo.get("undertakeorg"));
                        controlInfo.set("undertakeperiod", oldControlInfo.get("undertakeperiod"));
                        // Amounts are copied only when both bills fall in the same calendar year
                        // in the system time zone. A previous budget dated in a different year
                        // yields rows that keep the old ratios but have no before or current
                        // amount.
                        if (curYear == preYear) {
                            // 同年
                            controlInfo.set("beforeamt", oldControlInfo.get("currentamt"));
                            controlInfo.set("currentamt", oldControlInfo.get("currentamt"));
                        }
                        controlInfo.set("beforeratio", oldControlInfo.get("currentratio"));
                        controlInfo.set("currentratio", oldControlInfo.get("currentratio"));
                        // 项目信息
                        controlInfo.set("entryproname", oldControlInfo.get("entryproname"));
                        controlInfo.set("entrypronumber", oldControlInfo.get("entrypronumber"));
                        controlInfo.set("entryproid", oldControlInfo.get("entryproid"));
                        controlInfo.set("controlinfocommon", oldControlInfo.get("controlinfocommon"));
                        // Copied rows are marked as not added in this session, so the delete guard
                        // in beforeDoOperation refuses to remove them.
                        controlInfo.set("thisnew", "0");
                        controlInfoEntry.add(controlInfo);
                    }
                    // The cache is updated before the refresh so the grid shows the rebuilt
                    // collection.
                    getModel().updateEntryCache(controlInfoEntry);
                    getView().updateView("controlinfoentry");
                }
            } else {
                // 预算批次置空后需要将录入的预算信息和实际承担信息需要清除
                getModel().deleteEntryData("controlinfoentry");
                getModel().deleteEntryData("realbudgetentry");
            }
        }

    }

    /**
     * 计算本次承担比例
     */
    private void calCurrentratio() {
        // Computes each row's share of the total current amount as a percentage, then corrects the
        // rounding on the last row.
        DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
        BigDecimal sum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("currentamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The ratio writes are made between beginInit and endInit, and the grid is refreshed
        // explicitly once they are done.
        getModel().beginInit();
        for (int i = 0; i < controlInfoEntry.size(); i++) {
            BigDecimal underTakeAmt = (BigDecimal) getModel().getValue("currentamt", i);
            // A zero total sets every ratio to 0 and also skips the rounding correction below.
            if (sum.compareTo(BigDecimal.ZERO) == 0) {
                getModel().setValue("currentratio", BigDecimal.ZERO, i);
            } else {
                getModel().setValue("currentratio", underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)), i);
            }
        }
        BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("currentratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal oneHundred = new BigDecimal("100");
        // Each quotient is rounded to 10 decimals before multiplying by 100, so the sum can miss
        // 100. For three rows of 1, each row gets 33.3333333300, the sum is 99.9999999900, and the
        // balance of 0.0000000100 moves the last row to 33.3333333400.
        if (ratioSum.compareTo(oneHundred) != 0 && sum.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal balance = oneHundred.subtract(ratioSum);
            BigDecimal underTakeRatio = (BigDecimal) getModel().getValue("currentratio", controlInfoEntry.size() - 1);
            underTakeRatio = underTakeRatio.add(balance);
            getModel().setValue("currentratio", underTakeRatio, controlInfoEntry.size() - 1);
        }
        getModel().endInit();
        getView().updateView("controlinfoentry");
    }

    /**
     * Maps the budgetamount of every top-level tree row (pid "0") by its non-blank budgetitemname;
     * rows with a blank name are skipped, and a repeated name keeps the last amount.
     */
    public static Map<String, BigDecimal> getTreeEntryEntityRoot(DynamicObjectCollection entries) {
        Map<String, BigDecimal> rootMap = new HashMap<>(16);
        Iterator<DynamicObject> entryIterator = entries.iterator();

        while (entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            String parentId = entry.getString("pid");
            String budgetitemname = entry.getString("budgetitemname");
            if (StringUtils.equals("0", parentId) && budgetitemname != null && !budgetitemname.trim().isEmpty()) {
                //获取预算金额
                BigDecimal budgetamount = entry.getBigDecimal("budgetamount");
                rootMap.put(budgetitemname, budgetamount);
            }
        }
        return rootMap;
    }

    /**
     * 查询当前项目的支出预算
     */
    private DynamicObject[] getCurProjectBudgets(DynamicObject project) {
        // Selects valid outgoing budgets of the project, ordered by budgetstage.seqno and limited
        // to one row, loading only the id.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        //预算来源为支出预算
        QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        //预算批次有效
        QFilter validFilter = new QFilter("isvalid", "=", "1");
        return BusinessDataServiceHelper.load("pmas_budget", "id",
                new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno", 1);
    }

    /**
     * Returns the project approval whose four settings propertyChanged copies, or null when no
     * project is chosen, in which case project_id reads 0.
     */
    protected DynamicObject getProApproval() {
        Long projectId = (Long) getModel().getValue("project_id");
        if (projectId == 0) {
            return null;
        }
        QFilter projectIdFilter = new QFilter("pro", "=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "budgetcontrolmode,projectcostcontrol,splittype,projectapplydate", new QFilter[]{projectIdFilter});
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Button clicks on both name fields are routed to click, and F7 opening on the budget item
        // is routed to beforeF7Select for filtering.
        super.registerListener(e);
        //预算项目名称
        TextEdit ctrlBudgetItemName = (TextEdit) getView().getControl("ctrlbudgetitemname");
        ctrlBudgetItemName.addButtonClickListener(this);
        //项目名称
        TextEdit entryproname = (TextEdit) getView().getControl("entryproname");
        entryproname.addButtonClickListener(this);
        // 预算项目
        BasedataEdit ctrlBudgetItem = this.getControl("ctrlbudgetitem");
        ctrlBudgetItem.addBeforeF7SelectListener(this);

    }

    /**
     * 点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        // Opens the picker that matches the clicked field; the result comes back through
        // closedCallBack under the action id set here.
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // The current control row supplies the undertaking organisation that filters the project
        // picker.
        int selectRow = c.getModel().getEntryCurrentRowIndex("controlinfoentry");
        if (StringUtils.equals("ctrlbudgetitemname", key)) {
            // The budget-name picker is a modal pmas_selectbudgetentry form, told through
            // key_formId which bill opened it.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmas_selectbudgetentry");
            showParameter.setCustomParam("key_formId", "pmas_outbudget");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "ctrlbudgetitemname"));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("entryproname", key)) {
            // The project picker filters by undertaking organisation, so it is not opened until
            // the current row has one.
            DynamicObject undertakeOrg = (DynamicObject) getModel().getValue("undertakeorg", selectRow);
            if (undertakeOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择承担组织。", "OutBudgetEditPlugin_2", "pmgt-pmas-formplugin"));
                return;
            }
            HashMap<String, Object> map = new HashMap<>(16);
            map.put("formId", "eb_sharedimensiontreef7");
            // The whole bill, including non-database properties and full localized values, is
            // serialized to JSON and passed to the eb_sharedimensiontreef7 form along with the
            // bill's form id.
            DynamicObject obj = this.getModel().getDataEntity(true);
            String formId = obj.getDynamicObjectType().getName();
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
            dcJsonSerializer.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String serializeObjStr = dcJsonSerializer.serializeToString(obj, null);
            map.put("dynamicObject", serializeObjStr);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCustomParam("billNumber", formId);
            showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
            showParameter.setCustomParam("ischeckData", Boolean.TRUE);
            showParameter.setCustomParam("isMul", Boolean.FALSE);
            logger.info("支出预算调用企业绩效云选择预算项目接口参数billNumber：{}，dynamicObject：{}，serializeObjStr：{}", formId, obj, serializeObjStr);
            List<Map<String, String>> budgetMapList = new ArrayList<>(10);
            // A single budget filter limits the picker to the undertaking organisation's number,
            // marked as a base-data budget dimension.
            Map<String, String> budgetFilterMap = new HashMap<>(16);
            budgetFilterMap.put("key", "controlinfoentry.undertakeorg");
            budgetFilterMap.put("value", undertakeOrg.getString("number"));
            budgetFilterMap.put("type", DimShareType.BASEDATA.getIndex());
            budgetFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
            budgetMapList.add(budgetFilterMap);
            String budgetFilterJson = SerializationUtils.toJsonString(budgetMapList);
            showParameter.setCustomParam("budgetfilter", budgetFilterJson);
            logger.info("支出预算调用企业绩效云选择预算项目接口预算数过滤：{}，serializeObjStr：{}", budgetMapList, budgetFilterJson);
            List<Map<String, String>> powerMapList = new ArrayList<>(16);
            // A relation filter on org is added only when that value is set; otherwise an empty
            // list is serialized.
            DynamicObject org = (DynamicObject) getModel().getValue("org", selectRow);
            if (org != null) {
                Map<String, String> powerFilterMap = new HashMap<>(16);
                powerFilterMap.put("key", "org");
                powerFilterMap.put("value", org.getString("number"));
                powerFilterMap.put("type", DimShareType.BASEDATA.getIndex());
                powerFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
                powerMapList.add(powerFilterMap);
            }
            if (budgetMapList.size() > 0) {
                String powerFilterJson = SerializationUtils.toJsonString(powerMapList);
                showParameter.setCustomParam("relation", powerFilterJson);
                logger.info("支出预算调用企业绩效云选择预算项目接口业务组织过滤：{}，serializeObjStr：{}", powerMapList, powerFilterJson);
            }
            // The selectProject action id routes the picker's result to the project branch of
            // closedCallBack.
            CloseCallBack ccb = new CloseCallBack(this, "selectProject");
            showParameter.setCloseCallBack(ccb);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * bos回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both branches write into the control row that is current when the popup closes.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("ctrlbudgetitemname", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("controlinfoentry");
                // 选中的预算明细分录
                DynamicObject entryEntity = (DynamicObject) returnData;
                getModel().setValue("ctrlbudgetitem", entryEntity.get("budgetitem"), entryCurrentRowIndex);
                getModel().setValue("ctrlprobudgetitem", entryEntity.get("probudgetitem"), entryCurrentRowIndex);
                getModel().setValue("ctrlbudgetitemname", entryEntity.get("probudgetitemname"), entryCurrentRowIndex);

            }
        } else if (StringUtils.equals("selectProject", actionId)) {
            // An empty or cancelled selection changes nothing; otherwise only the first selected
            // row is used.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("controlinfoentry");
            ListSelectedRow row = returnData.get(0);
            getModel().setValue("entrypronumber", row.getNumber(), entryCurrentRowIndex);
            getModel().setValue("entryproname", row.getName(), entryCurrentRowIndex);
            // The primary key becomes entryproid, which checkIsRepeat and setRealBudgetEntry carry
            // into the real entry.
            getModel().setValue("entryproid", row.getPrimaryKeyValue(), entryCurrentRowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        // Restricts the budget-item F7 list to the outgoing items configured for the project's
        // kind; with no project, no restriction is applied.
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (StringUtils.equals("ctrlbudgetitem", name) && project != null) {
            // Control settings are looked up by the project's group, and only the first setting
            // found is used.
            DynamicObject[] settings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                    new QFilter[]{new QFilter("projectkind", "=", project.getDynamicObject("group").getPkValue())});
            //按项目分类的管控设置限定可选的支出预算项目
            if (settings.length > 0) {
                DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                List<Object> entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
                // An empty item list adds no filter, so every budget item stays selectable.
                if (entryIds.size() > 0) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
                }
            }
        }
    }
}
