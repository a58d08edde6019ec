/*
 * Controls the project fund source list by vetting list operations before they run and redirecting
 * some clicks. beforeDoOperation reads the selected rows and page-cache values. It checks them
 * against stored pmas_projfundsource bills and cancels the operation with a tip when a rule fails.
 * An adjustment that passes opens a new-bill tab seeded with the latest audited version.
 * Project-name links open the project's approval bill, and closing a child form with the add-new
 * callback key refreshes the list.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;

/**
 * List plugin built on the shared pmas list base; each override calls super first where it has
 * one, so base behaviour runs before these checks.
 */
public class FundSourceListPlugin extends AbstractPmasListPlugin {
    private static final String ADJUST_OP = "adjust";
    private static final String NEW = "NEW";
    /**
     * Page-cache key whose value is passed to the adjustment form as orgId; it may be absent, and
     * it is forwarded as read.
     */
    private static final String ORGCACHE = "ORGCACHE";
    private static final String PROJECTCACHE = "PROJECTCACHE";
    private static final String OPERATE_REFRESH = "refresh";
    /**
     * Action id that closedCallBack matches to trigger a list refresh.
     */
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";

    @Override
    public void beforeBindData(EventObject e) {
        // The new, edit and delete buttons are hidden when data is bound, so those paths are not
        // offered on this list.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    public void listRowClick(ListRowClickEvent evt) {
        // Row clicks can change toolbar state, so the same three buttons are hidden again after
        // each click.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Read before the switch because only the adjust branch uses it; a missing cache entry
        // yields null.
        String orgId = this.getPageCache().get(ORGCACHE);
        ListView listView = (ListView) this.getView();
        // Bill-list selection is used by both the adjust and unaudit branches, and both require
        // exactly one row.
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case ADJUST_OP:
                // Zero or several selected rows fall through to the single-row tip below and
                // cancel the adjust.
                if (listSelectedData != null && listSelectedData.size() == 1) {
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
                    DynamicObject project = fundSourceObj.getDynamicObject("project");
                    if (project == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的数据未设置项目。", "FundSourceListPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    Date billYear = fundSourceObj.getDate("year");
                    // Only the calendar year of the bill date matters, taken in the server's
                    // default time zone, so all bills of the same project in that year are
                    // compared together.
                    int year = billYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    QFilter projFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    // Any status other than C counts as not yet audited.
                    QFilter statusFilter = new QFilter("billstatus", "!=", BillStatus.C.name());
                    QFilter yearFilter = new QFilter("YEAR(year)", "=", year);
                    boolean isValid = fundSourceObj.getBoolean("isvalid");
                    // Only the current valid version may be adjusted, so older versions are
                    // rejected before the database queries run.
                    if (!isValid) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择最新版本的数据进行调整。", "FundSourceListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // No adjustment while the project has unaudited fund source bills for the same year
                    DynamicObjectCollection unAuditFunds = QueryServiceHelper.query("pmas_projfundsource", "id,billname,billno,billstatus", new QFilter[]{projFilter, statusFilter, yearFilter});
                    // Even one unaudited bill for the same project and year blocks the adjustment.
                    if (unAuditFunds.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("该项目存在未审核的资金来源单据。", "FundSourceListPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // The latest audited valid version is the base of the adjustment
                    statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
                    QFilter validQFilter = new QFilter("isvalid", "=", Boolean.TRUE);
                    // The rows are sorted by version descending, so element 0 is the highest
                    // audited valid version, and its id becomes adjustId for the new form.
                    DynamicObject[] auditFundSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id,billname,billno,billstatus", new QFilter[]{projFilter, statusFilter, yearFilter, validQFilter}, "version desc");
                    Object pk = auditFundSources[0].getPkValue();
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("formId", "pmas_projfundsource");
                    param.put("adjustId", pk);
                    param.put("projectId", project.getPkValue().toString());
                    param.put("orgId", orgId);
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                    // The form opens in add-new mode on a new main tab, so the adjustment is
                    // created as a separate bill.
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    // Leaving by break does not cancel, so the adjust operation itself still
                    // proceeds after the form is shown.
                    break;
                }
                this.getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行调整。", "FundSourceListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            case "new":
                // Holds a JSON list of project ids; if the entry is missing or empty, the new
                // operation runs without any check.
                String clickProjectList = this.getPageCache().get("click_project_cache");
                if (StringUtils.isNotEmpty(clickProjectList)) {
                    List<Long> projectIds = SerializationUtils.fromJsonStringToList(clickProjectList, Long.class);
                    // An empty id list lets the operation proceed.
                    if (projectIds.size() <= 0) {
                        return;
                    }

                    QFilter projectFilter = new QFilter("project", "in", projectIds);
                    // A fund source bill for any one of the listed projects is enough to block
                    // creating another.
                    DynamicObject[] fundBill = BusinessDataServiceHelper.load("pmas_projfundsource", "", new QFilter[]{projectFilter});
                    if (fundBill.length == 0) {
                        return;
                    }

                    this.getView().showTipNotification(ResManager.loadKDString("当前项目已存在资金来源单据，请查看资金来源列表。", "FundSourceListPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Reached only when no project list was cached.
                break;
            case "unaudit":
                if (listSelectedData != null && listSelectedData.size() == 1) {
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
                    // Bills flagged issys cannot be unaudited; all other single selections pass
                    // through.
                    if (fundSourceObj.getBoolean("issys")) {
                        this.getView().showTipNotification(ResManager.loadKDString("自动生成的资金来源，不允许反审核。", "FundSourceListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    break;
                }

                // Shows the same single-row tip as adjust and cancels whenever not exactly one row
                // is selected.
                this.getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行调整。", "FundSourceListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            default:
                // Any other operation key passes through without checks.
                break;
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object fundSourceId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        String fieldName = args.getFieldName();
        // Only the project name link is redirected; links on other fields keep the default
        // handling from super.
        if ("project_name".equals(fieldName)) {
            // Default link handling is cancelled before the lookup, so nothing opens if the
            // project has no matching approval.
            args.setCancel(true);
            DynamicObject fundSource = BusinessDataServiceHelper.loadSingle(fundSourceId, billFormId);
            QFilter qFilter = new QFilter("pro", "=", fundSource.getDynamicObject("project").getPkValue());
            // Approvals in status A are skipped; from the rest, the first loaded row is opened
            // read-only.
            qFilter.and(new QFilter("billstatus", "!=", "A"));
            DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{qFilter});
            if (projectApprovals != null && projectApprovals.length > 0) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(projectApprovals[0].getPkValue());
                showParameter.setFormId("pmas_pro_approval");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (StringUtils.equals(CALLBACKKEY_ADDNEW, key)) {
            // Reloading the list makes rows created in the closed add-new form visible.
            this.getView().invokeOperation(OPERATE_REFRESH);
        }

    }
}
