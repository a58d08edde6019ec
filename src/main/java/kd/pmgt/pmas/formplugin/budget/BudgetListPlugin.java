/*
 * Serves as the list plugin shared by the in, out and total budget lists. The list's bill form id
 * picks a sourcetype filter, which getSourceTypeFilter supplies to the list query and to the
 * checks. A project id, kept in the page cache under a shared key, is passed into new bills. The
 * adjust operation is checked for a single approved selection, an effective version and a project
 * that is not closed; it then opens a new bill tab with copy parameters. Clicking the project name
 * opens the project kanban.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * 功能描述：预算列表插件
 * 三个列表公用
 */
public class BudgetListPlugin extends AbstractPmasListPlugin {

    /**
     * Operation key that triggers the adjust checks and opens the copy form.
     */
    private static final String ADJUST_OP = "adjust";
    /**
     * Page cache key whose value is a project id stored as a string.
     */
    private static final String PROJECTCACHE = "ProjectPermListPlugin_projectId";

    @Override
    public void setFilter(SetFilterEvent e) {
        // This is null when the list is not one of the three budget lists, and then no filter is
        // added.
        QFilter sourceTypeFilter = this.getSourceTypeFilter(); // 预算来源类型
        if (sourceTypeFilter != null) {
            e.getQFilters().add(sourceTypeFilter);
        }

        // 未选择组织时，不设置主组织过滤
        if (this.getControlFilters().getFilter("org.id").size() == 0) {
            e.setMainOrgQFilter(null);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 获取操作标识
        String operateKey = operate.getOperateKey();
        // 来源项目列表中项目ID
        String projectId = getPageCache().get(PROJECTCACHE);
        switch (operateKey) {
            case "new":
                // 有来源项目
                if (StringUtils.isNotEmpty(projectId)) {
                    // 添加项目的过滤条件 预算为新增时判断状态
                    QFilter filter = new QFilter("project", "=", Long.valueOf(projectId));
                    //判断过滤条件是否为null
                    QFilter sourceTypeFilter = this.getSourceTypeFilter();
                    if (sourceTypeFilter != null) {
                        // The check is narrowed to budgets of this list's source type.
                        filter.and(sourceTypeFilter);
                    }
                    DynamicObjectCollection budgets = QueryServiceHelper.query("pmas_budget", "id,name,billno,billstatus",
                            new QFilter[]{filter});
                    // If the project already has such a budget, the cached project id is removed,
                    // so beforeShowBill no longer presets the project. The new operation itself is
                    // not cancelled.
                    if (!budgets.isEmpty()) {
                        this.getPageCache().remove(PROJECTCACHE);
                        return;
                    }
                }
                break;
            case ADJUST_OP:
                IListView view = ((IListView) this.getView());
                ListSelectedRowCollection selectedRows = view.getSelectedRows().getBillListSelectedRowCollection();
                // More than one selected row cancels the operation.
                if (selectedRows != null && selectedRows.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持批量调整，请选择一条记录。", "BudgetListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // The status is read only when a row is selected; otherwise it stays null. The tip
                // message below shows that "C" is taken as approved.
                String billStatus = selectedRows != null && !selectedRows.isEmpty() ? selectedRows.get(0).getBillStatus() : null;
                if (!"C".equals(billStatus)) {
                    // 请选择已审批的数据。
                    getView().showTipNotification(ResManager.loadKDString("请选择已审批的数据。", "BudgetListPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // 获取选中行主键
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                // Loads the full budget to read its project, its isvalid flag and its org.
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmas_budget");
                DynamicObject project = budget.getDynamicObject("project");
                Object projectid = project.getPkValue();
                boolean isValid = budget.getBoolean("isvalid");
                Object orgId = budget.getDynamicObject("org").getPkValue();

                QFilter projFilter = new QFilter("project", "=", projectid);
                // Matches any budget of the same project whose status is not C.
                QFilter unauditFilter = new QFilter("billstatus", "!=", BillStatus.C.name());
                QFilter sourceFilter = getSourceTypeFilter();
                DynamicObjectCollection unAudit = QueryServiceHelper.query("pmas_budget", "id,name,billno,billstatus",
                        new QFilter[]{projFilter, unauditFilter, sourceFilter});
                // Adjusting requires that the project has no unapproved budgets of this source
                // type and that the selected budget is valid. Otherwise the "not effective
                // version" tip is shown.
                if (unAudit.size() <= 0 && isValid) {
                    //获取项目行状态
                    DynamicObject proStatus = project.getDynamicObject("prostatus");
                    // Defaults to an empty string so the equals checks below work when the project
                    // has no status.
                    String proStatusNumber = "";
                    if (proStatus != null) {
                        proStatusNumber = proStatus.getString("number");
                    }
                    //如果项目为业务关闭或财务关闭不允许做调整
                    if (proStatusNumber.equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue()) || proStatusNumber.equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                        //项目状态为“业务关闭”或“财务关闭”，无法进行调整。
                        getView().showTipNotification(ResManager.loadKDString("项目状态为“业务关闭”或“财务关闭”，无法进行调整。", "BudgetListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                } else {
                    // 当前版本不是生效版本，不允许调整。
                    getView().showTipNotification(ResManager.loadKDString("当前版本不是生效版本，不允许调整。", "BudgetListPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }

                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                // The new form uses the same bill form id as the list, so the adjustment opens in
                // the matching budget bill.
                String billFormId = listShowParameter.getBillFormId();

                HashMap<String, Object> param = new HashMap<>();
                param.put("formId", billFormId);
                // 传入一个拷贝源单据id
                param.put("adjustId", primaryKeyValue);
                // 传入项目
                param.put("projectId", projectid);
                // 传入组织
                param.put("orgId", orgId);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                // 传入新增状态
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String projectId = getPageCache().get(PROJECTCACHE);
        if (StringUtils.isNotEmpty(projectId)) {
            // The project id is passed as a string custom parameter named "projectId".
            e.getParameter().getCustomParams().put("projectId", projectId);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // 获取当前点击的项目预算： 预算ID
        Object budgetId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId(); // 获取当前单据的标识
        String fieldName = args.getFieldName();
        if ("project_name".equals(fieldName)) {
            // 取消默认操作
            args.setCancel(true);
            // 项目预算
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, billFormId);
            // Looks up project approvals for the clicked budget's project.
            QFilter qFilter = new QFilter("pro", "=", budget.getDynamicObject("project").getPkValue());
            // 排除单据状态为 A 的项目审批单
            qFilter.and( new QFilter("billstatus", "!=", "A"));
            DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{qFilter});
            if (projectApprovals != null && projectApprovals.length > 0) {
                Map<Object, Object> customMap = new HashMap<>();
                // 传入项目审批单id
                customMap.put("proAppId", projectApprovals[0].getPkValue());

                Map<String, Object> map = new HashMap<>();
                // 看板
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customMap);
                // The map keys formId and customParams describe the form to open.
                FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取过滤条件，当前单据类型
     */
    private QFilter getSourceTypeFilter() {
        // The list's bill form id maps to a sourcetype value. Any other form id returns null,
        // which callers treat as no filter.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        switch (billFormId) {
            case "pmas_inbudget":
                return new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
            case "pmas_outbudget":
                return new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            case "pmas_totalbudget":
                return new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            default:
                break;
        }
        return null;
    }

}
