/*
 * Drives the project approval bill list ("pmas_pro_approval"): a left tree of project kinds, the
 * list filters, and the checks and follow-up forms for each toolbar operation. The tree is rebuilt
 * from the kinds authorized for an org id kept in the page cache under CLICK_ORG. That id is
 * written when the common org filter is searched; otherwise the request's org is used. The last
 * clicked node is cached so a rebuild can fall back to the root when that node is gone.
 * beforeDoOperation checks the selection and bill state for each operation key, then cancels,
 * throws, or opens a form itself; afterDoOperation opens follow-up forms once an operation has
 * run. The "new" check caches a kind control setting id, which beforeShowBill reads once to set
 * the new bill's type.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目立项申请
 */
public class ProjectApprovalListPlugin extends AbstractPmgtTreeListPlugin implements TreeNodeClickListener,
        SearchEnterListener, ClickListener {

    private static final Log logger = LogFactory.getLog(ProjectApprovalListPlugin.class);
    /**
     * Operation key checked in beforeDoOperation; for it the current tree node must be a numeric,
     * leaf project kind that has an enabled control setting.
     */
    private static final String OPERATE_NEW = "new";// 新增操作
    /**
     * Operation key whose completion in afterDoOperation rebuilds the left tree for the cached
     * org.
     */
    private static final String OPERATE_REFRESH = "refresh";// 刷新左树
    // 左树分组控制操作
    private static final String[] GROUP_OPERATE_FLAG = new String[] { "btnnew", "btndel", "btnedit" };
    private static final String OPERATE_PROJECT_KANBAN = "prokanban"; // 查看项目看板
    private static final String OPERATE_PROADJUST = "appadjust";
    private static final String OPERATE_CHECKADJUST = "adjustrecord";
    private static final String OPERATE_APPROVAL = "approval";
    private static final String OPERATE_CALL_CHANGELEADER = "callchangeleader";
    /**
     * Used two ways: as the prefix that marks a common-filter field as the org field, and as the
     * fallback org field name in getOrgKey when the bill entity has no main org.
     */
    private static final String SEARCH_USER_ORG_ID = "org";
    private static final String ADJUSTSUPERVISION = "adjustsupervision";
    private static final String VIEWADJUSTSUPERVISION = "viewadjustsupervision";
    private static final String OPERATE_CHANGE_APPROVALAMT = "changeapprovalamt";

    /**
     * Page cache key holding the org id, as a decimal string, that constructLeftTree builds the
     * tree for; absent until the org common filter is first searched.
     */
    private static final String CLICK_ORG = "CLICK_ORG";

    /**
     * One instance per plugin, used both to fetch the kinds authorized for an org and to turn them
     * into tree nodes.
     */
    private ProjectKindService projectKindService = new ProjectKindService();

    /**
     * Appended to an assist-data field key in getAllField to store that field's group under a
     * separate key, e.g. "f1" gives "f1_groupId".
     */
    private static final String GROUPID_SUFFIX_KEY = "_groupId";

    /**
     * Only the presence of this cache key is tested in afterBindData; the stored "false" value is
     * never read, so any value marks the tree as already built.
     */
    private static final String FIRST_BUILD_LEFT_TREE = "first_build_lift_tree";
    /**
     * Page cache key holding the id of the last clicked tree node as a string; constructLeftTree
     * compares it against the newly authorized kinds.
     */
    private static final String CLICK_LEFT_TREE_NODE = "click_left_tree_node";

    /**
     * 初始化界面
     */
    @Override
    public void initialize() {
        // The three group buttons listed in GROUP_OPERATE_FLAG start hidden; nothing in this class
        // shows them again.
        super.initialize();
        this.getView().setVisible(Boolean.FALSE, GROUP_OPERATE_FLAG);
    }

    /**
     * 组织变化的时候，刷新左树
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only a common filter whose field name starts with "org" changes the tree; every other
        // search goes straight to the default handling.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        // A null common filter means no common filter was used, so only the inherited handling
        // runs and the tree is left as it is.
        if (currentCommonFilter == null) {
            super.filterContainerSearchClick(args);
            return;
        }
        // When fast filter values are present, the method returns without calling super and
        // without rebuilding the tree.
        if (args.getFastFilterValues().size() > 0) {
            return;
        }
        // Reads the first "FieldName" entry; a map with no such key or an empty list throws here
        // instead of falling back to default handling.
        String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
        // Prefix match, so "org", "org.id" or any field name beginning with "org" counts as the
        // org filter.
        if (!StringUtils.startsWith(fieldName, SEARCH_USER_ORG_ID)) {
            super.filterContainerSearchClick(args);
            return;
        }

        long userOrgId;
        List<Object> commonFilterValue = currentCommonFilter.get("Value");
        // An empty or blank value falls back to the request's org and sets the "unuseorg" page
        // flag; a chosen value clears that flag and is parsed as a long, so a non-numeric value
        // throws NumberFormatException.
        if (CollectionUtils.isEmpty(commonFilterValue) || StringUtils.isBlank(commonFilterValue.get(0).toString())) {
            // 使用权组织
            userOrgId = RequestContext.get().getOrgId();
            this.getView().getPageCache().put("unuseorg", "true");// 表明是使用组织为空
        } else {
            this.getView().getPageCache().remove("unuseorg");
            userOrgId = Long.parseLong(commonFilterValue.get(0).toString());
        }

        // Stored before the rebuild because constructLeftTree reads the org only from this cache
        // entry.
        this.getPageCache().put(CLICK_ORG, String.valueOf(userOrgId));

        // The tree is rebuilt for the newly chosen org first, then the inherited search handling
        // runs.
        constructLeftTree();
        super.filterContainerSearchClick(args);
    }

    /**
     * 查询事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // After a search-box query the default list search runs, then the tree is rebuilt from the
        // cached org.
        super.search(evt);
        this.constructLeftTree();
    }

    /**
     * 构造项目分类左树
     */
    private void constructLeftTree() {
        // With no CLICK_ORG entry yet, the request's current org decides which kinds appear.
        Long orgId;
        if (this.getPageCache().get(CLICK_ORG) == null) { // 默认当前使用组织
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(this.getPageCache().get(CLICK_ORG));
        }
        // 获取用户可操作的项目分类列表
        DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, orgId);

        // The authorized kinds become the root's children in the model; the tree control is then
        // cleared and the root re-added, so the control shows exactly the rebuilt model.
        List<TreeNode> treeNodeList = projectKindService.getNodes(proKinds);
        TreeNode root = this.getTreeModel().getRoot();
        root.setChildren(treeNodeList);
        this.getTreeModel().getRoot().setChildren(treeNodeList);
        TreeView treeView = (TreeView) this.getControl("treeview");
        treeView.deleteAllNodes();
        treeView.addNode(root);

        // Ids of the authorized kinds as strings, matching the string form in which treeNodeClick
        // caches the clicked node.
        List<String> nodeIdList =
                Arrays.stream(proKinds).map(dynamicObject -> String.valueOf(dynamicObject.getPkValue())).collect(Collectors.toList());
        // With no cached click the root id is used, so the refocus below is skipped.
        String clickLeftTreeNodeId = this.getPageCache().get(CLICK_LEFT_TREE_NODE) == null ? root.getId() : this.getPageCache().get(CLICK_LEFT_TREE_NODE);
        if (!StringUtils.equals(clickLeftTreeNodeId, root.getId())) {
            // Example: the user clicked kind 1001, then picked an org for which 1001 is not
            // authorized; 1001 is not in nodeIdList, so the root is focused and clicked so the
            // list stops filtering by the vanished kind. Only ids in proKinds count; a node
            // present only through getNodes would still trigger the reset.
            if (!nodeIdList.contains(clickLeftTreeNodeId)) {
                treeView.focusNode(root);
                treeView.treeNodeClick(null, root.getId());
            }
        }
    }

    /**
     * 左树点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The id is cached after the inherited click handling; String.valueOf turns a null id into
        // the text "null", which then never matches a kind id.
        super.treeNodeClick(e);
        this.getPageCache().put(CLICK_LEFT_TREE_NODE, String.valueOf(e.getNodeId()));
    }

    /**
     * 页面绑定数据后，初始化项目分类左树
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Builds the tree on the first bind only; later binds such as list refreshes keep the
        // existing tree until a search, org change or refresh rebuilds it.
        if (this.getPageCache().get(FIRST_BUILD_LEFT_TREE) == null) {
            this.constructLeftTree();
            this.getPageCache().put(FIRST_BUILD_LEFT_TREE, String.valueOf(Boolean.FALSE));
        }

    }

    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds a kind filter for the main org to the list's filter list, then for users who are
        // neither super users nor admin users adds a project-or-org permission filter.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        List<QFilter> qFilters = e.getQFilters();

        // 过滤根据主业务组织查询不出来的项目类型
        if (mainOrgQFilter != null) {
            // The main org filter value is cast to an ArrayList and its first element to Long; the
            // kinds authorized for that org become a "kind in" filter, so rows of other kinds are
            // hidden. An org with no authorized kinds gives an empty id list.
            DynamicObject[] projectKindsArr =
                    projectKindService.getAuthorizedProjectKindList(null, (Long) ((ArrayList) mainOrgQFilter.getValue()).get(0));
            List<Long> projectKindIds =
                    Arrays.stream(projectKindsArr).map(projectKind -> Long.valueOf(projectKind.getPkValue().toString())).collect(Collectors.toList());
            QFilter projectKindFilter = new QFilter("kind", "in", projectKindIds);
            qFilters.add(projectKindFilter);
        }

        // Super users and admin users return here, so they keep only the kind filter and any main
        // org filter.
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            return;
        }
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (adminUser) {
            return;
        }
        // The per-key org sets are merged into one set of permitted org ids; the set removes
        // duplicates that appear under several keys.
        Map<String, Set<Long>> hasPermOrgMap =
                ProjectPermFilterHelper.getHasPermOrgMap((IListView) this.getView(), this.getOrgKey(), this.getOrgFilterKey());
        Set<Long> orgList = new HashSet<>(2000);
        for (Map.Entry<String, Set<Long>> item : hasPermOrgMap.entrySet()) {
            orgList.addAll(item.getValue());
        }
        QFilter orgQFilter = new QFilter(this.getOrgKey(), "in", orgList);
        // Combined with or(): a row passes when its project is in the permitted project list or
        // its org is in the permitted org set. Example: project 7 permitted, org 3 not; a row with
        // project 7 and org 3 is shown.
        List<Long> projectIds =
                new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList((IListView) this.getView(), hasPermOrgMap, this.getOrgKey(), this.getProjectKey()));
        QFilter projectQFilter = new QFilter(this.getProjectKey(), "in", projectIds);
        projectQFilter.or(orgQFilter);
        qFilters.add(projectQFilter);
        // When the org filter field is set to no limit, the main org filter is dropped, leaving
        // the permission filter above to bound the orgs.
        boolean orgNoLimit = ProjectPermFilterHelper.isFilterFieldSelectedNoLimit((IListView) this.getView(), this.getOrgFilterKey());
        if (orgNoLimit) {
            e.setMainOrgQFilter(null);
        }
    }

    /**
     * 操作执行前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Read before the key dispatch; only the "new" branch uses it.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String operateName = operate.getOperateName().getLocaleValue();
        if (OPERATE_NEW.equals(operateKey)) {// 新增操作
            if (currentNodeId != null) {
                // 是否选择项目分类明细节点
                if (!StringUtils.isNumeric((String) currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u5206\u7c7b\u660e\u7ec6\u8282\u70b9\u3002", "ProjectApprovalListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // Searches up to 20 levels below the root; a null result skips the leaf check
                    // and the tips below that need the node text.
                    TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 20);
                    if (node != null) {
                        // A non-leaf kind cancels the operation, but the checks below still run
                        // and may add further tips.
                        DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(currentNodeId, "bd_projectkind");
                        if (projectKind != null && !projectKind.getBoolean("isleaf")) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u5206\u7c7b\u660e\u7ec6\u8282\u70b9\u3002", "ProjectApprovalListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }

                    // 校验当前分类是否进行了分类管控
                    QFilter proKindFilter = new QFilter("projectkind", "=", Long.parseLong(String.valueOf(currentNodeId)));
                    // Loads only the enable flag and bill type of the control setting bound to
                    // this kind; those two fields are all that this method and beforeShowBill
                    // read.
                    String selectProperties = String.join(",", "enable", "probilltype");
                    DynamicObject projectKindControlSetting =
                            BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", selectProperties, new QFilter[] { proKindFilter });
                    // A missing setting cancels with a tip naming the node only when the node was
                    // found; with no node the operation is not cancelled here.
                    if (projectKindControlSetting == null) {
                        if (node != null) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("\u8bf7\u5bf9%s\u8fdb\u884c\u9879\u76ee\u5206\u7c7b\u7ba1\u63a7\u8bbe\u7f6e\uff0c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ProjectApprovalListPlugin_1", "pmgt-pmas-formplugin",
                                            new Object[0]), node.getText()));
                            args.setCancel(true);
                            return;
                        }
                    }

                    if (projectKindControlSetting != null) {
                        if (node != null) {
                            // A disabled setting cancels without returning, so its id is still
                            // cached below.
                            if (!projectKindControlSetting.getBoolean("enable")) {
                                this.getView().showTipNotification(String
                                        .format(ResManager.loadKDString("\u8bf7\u542f\u7528\u201c%s\u201d\u7684\u201c\u5206\u7c7b\u7ba1\u63a7\u8bbe\u7f6e\u201d\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ProjectApprovalListPlugin_2", "pmgt-pmas-formplugin",
                                                new Object[0]), node.getText()));
                                args.setCancel(true);
                            }
                        }
                    }

                    // 缓存项目分类管控设置
                    if (projectKindControlSetting != null) {
                        // Cached for beforeShowBill, which reads and removes it when the new bill
                        // opens.
                        this.getPageCache().put("projectKindSetting", projectKindControlSetting.getPkValue().toString());
                    }
                }
            }
        } else if ("submit".equals(operateKey)) {
            // 提交校验增加字段必填校验
            ListSelectedRowCollection listSelectedRows =
                    ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            // Each selected bill is loaded in full, given its report org, then checked for
            // required dynamic fields. The first failing bill cancels the submit; bills handled
            // before it have already had their report org saved.
            DynamicObject[] proApps =
                    BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("pmas_pro_approval"));

            for (DynamicObject proApp : proApps) {
                // 立项申请提交前，补充汇报组织
                this.replenishReportOrg(proApp);
                boolean isValid = this.validateDynamicField(proApp);
                if (!isValid) {
                    args.setCancel(true);
                    return;
                }
            }

        } else if (OPERATE_PROJECT_KANBAN.equals(operateKey)) { // 查看项目看板
            // For the kanban, an empty or multi-row selection only shows a message and returns
            // without cancelling the operation.
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().isEmpty()) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u884c\u3002", "ProjectApprovalListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
                this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u5355\u4e2a\u9879\u76ee\u8fdb\u884c\u64cd\u4f5c\uff0c\u4e0d\u652f\u6301\u591a\u4e2a\u9879\u76ee\u67e5\u770b\u201c\u9879\u76ee\u770b\u677f\u201d\u3002", "ProjectApprovalListPlugin_4",
                        "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            String billStatus = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getBillStatus();
            // Only a row whose bill status is "C" may open the kanban; any other status cancels.
            if (!"C".equals(billStatus)) {
                this.getView()
                        .showMessage(ResManager.loadKDStringExt("\u5355\u636e\u672a\u5ba1\u6838\uff0c\u65e0\u6cd5\u67e5\u770b\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object pkValue = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
            // A bill that needs approval but whose approval status is not PASS gets a tip and
            // returns, again without cancelling.
            boolean needApproval = proApp.getBoolean("needapproval");// 是否需要核准
            String approvalStatus = proApp.getString("approvalstatus");// 核准状态
            if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u9700\u8981\u6838\u51c6\u901a\u8fc7\u624d\u80fd\u67e5\u770b\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            // Requires a project status record for the proposal stage with approval success;
            // without it the operation is cancelled.
            DynamicObject proStatus =
                    ProjectApprovalHelper.getProStatus(pkValue, ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
            if (proStatus == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u6682\u672a\u7acb\u9879\uff0c\u65e0\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_7", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The kanban opens in a new main tab, keyed by the approval id as a string; the
            // operation itself goes on.
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("proAppId", pkValue.toString());
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmba_projectkanban");
            map.put("customParams", customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);

        } else if ("biz_travel_apply".equals(operateKey) || "biz_travel_apply_loan".equals(operateKey) || "biz_travel_reimburse".equals(operateKey)
                || "cost_apply".equals(operateKey) || "loan".equals(operateKey) || "cost_reimburse".equals(operateKey)
                || "corporate_reimburse".equals(operateKey)) {
            // Shared guard for the seven expense quick-start keys. It throws KDBizException
            // instead of cancelling, so the user sees the message as an error.
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            if (rows.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u3002", "ProjectApprovalListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
            }
            if (rows.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString("\u65e0\u6cd5\u540c\u65f6\u9009\u62e9\u591a\u884c\u6570\u636e\u3002", "ProjectApprovalListPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
            }
            ListSelectedRow row = rows.get(0);
            // Only one selected row whose status equals StatusEnum.CHECKED passes; zero or several
            // rows throw first.
            if (!StatusEnum.CHECKED.getValue().equals(row.getBillStatus())) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u7684\u6570\u636e\u3002", "ProjectApprovalListPlugin_9", "pmgt-pmas-formplugin", new Object[0]));
            }
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmas_pro_approval");

            DynamicObject project = null;
            // The project is loaded only when the approval exists and links one; a project whose
            // status id is the financial close id throws, naming the project, the status and the
            // operation.
            if (projectApproval != null && projectApproval.getDynamicObject("pro") != null) {
                project = BusinessDataServiceHelper.loadSingle(projectApproval.getDynamicObject("pro").getPkValue(), "bd_project");
            }

            Map<String, Object> data = null;
            if (project != null) {
                DynamicObject proStatus = project.getDynamicObject("prostatus");
                if (ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(proStatus.getPkValue().toString())) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("\u9879\u76ee\u201c%1$s\u201d\u7684\u72b6\u6001\u5df2\u4e3a%2$s\uff0c\u65e0\u6cd5%3$s\u3002", "ProjectApprovalListPlugin_10",
                                    "pmgt-pmas-formplugin", new Object[0]), project.get("name"), ProjectStatusEnum.FINANCIAL_CLOSE.getName(), operateName));
                }
                // Without a linked project, data stays null and quickStart starts from an empty
                // map, so the expense form opens without a preset project.
                data = new HashMap<>();
                data.put("project", project.getPkValue());
            }

            quickStart(operateKey, data);

        } else if (OPERATE_PROADJUST.equals(operateKey)) {

            ListSelectedRowCollection selectedRows =
                    ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            // Adjusting needs exactly one selected row; any other count cancels.
            if (selectedRows.size() != 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u8c03\u6574\u4e00\u6761\u6570\u636e\u3002", "ProjectApprovalListPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            // 调整时的数据是审核状态的
            // 判断当前项目是否存在审核状态的记录
            DynamicObject projApproval =
                    BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                    ProjectStatusEnum.APPROVAL_SUCC.getValue());

            // Adjustment needs the approval to exist, to have bill status "C", and to have a
            // proposal-stage approval success record; failing any one of these cancels.
            if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), "C") || proStatus == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8be5\u9879\u76ee\u6682\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u8fdb\u884c\u8c03\u6574\u3002", "ProjectApprovalListPlugin_12", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject project = projApproval.getDynamicObject("pro");
            QFilter filter = new QFilter("pro", "=", project.getPkValue());
            // Any adjustment of the same project whose status is not "C" blocks starting another.
            QFilter unauditedFilter = new QFilter("billstatus", "!=", "C");
            DynamicObject[] proAdjust =
                    BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[] { filter, unauditedFilter });
            if (proAdjust.length > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u5f53\u524d\u9879\u76ee\u5b58\u5728\u672a\u5ba1\u6279\u7684\u8c03\u6574\u8bb0\u5f55\uff0c\u8bf7\u52ff\u91cd\u590d\u8c03\u6574\u3002", "ProjectApprovalListPlugin_13", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter auditedFilter = new QFilter("billstatus", "=", "C");
            // Audited adjustments sorted by version descending, so index 0 is the latest; its id
            // is passed as proAdjustId next to projApprovalId, and the adjust form opens in a tab
            // while the operation continues.
            DynamicObject[] proAdjustAud = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[] { filter, auditedFilter }, "version desc");
            Map<String, Object> customMap = new HashMap<>();
            if (proAdjustAud.length > 0) {
                customMap.put("proAdjustId", proAdjustAud[0].getPkValue());
            }
            customMap.put("projApprovalId", projApproval.getPkValue());
            this.showForm(customMap, ShowType.MainNewTabPage, "pmas_pro_approvaladjust");
        } else if (OPERATE_CHECKADJUST.equals(operateKey)) {
            ListSelectedRowCollection selectedRows =
                    ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            // Viewing adjustment records needs exactly one selected row.
            if (selectedRows.size() != 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u67e5\u770b\u4e00\u4e2a\u9879\u76ee\u7684\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);

            // 判断当前项目是否存在审核状态的记录
            DynamicObject projApproval =
                    BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                    ProjectStatusEnum.APPROVAL_SUCC.getValue());

            // Same three checks as adjustment: the approval exists, its status is "C", and a
            // proposal success record is present.
            if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), "C") || proStatus == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_15", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Opens the adjustment bill list restricted to this project, in the sub-main tab
            // target, with the project id also passed as a custom parameter.
            DynamicObject pro = projApproval.getDynamicObject("pro");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("projectId", pro.getPkValue());
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("pmas_pro_approvaladjust");
            parameter.setFormId("bos_list");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("pro", "=", pro.getPkValue()));
            parameter.setCustomParams(customMap);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            this.getView().showForm(parameter);

        } else if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey)) {
            // 判断是否选择项目，选择了就判断项目是否已经立项成功
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() != 1) {
                // Changing the leader works on one row only; the dialog itself opens in
                // afterDoOperation after the operation succeeds.
                this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u5355\u4e2a\u9879\u76ee\u8fdb\u884c\u64cd\u4f5c\uff0c\u4e0d\u652f\u6301\u53d8\u66f4\u591a\u4e2a\u9879\u76ee\u7684\u8d23\u4efb\u4eba\u3002",
                        "ProjectApprovalListPlugin_16", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            ListSelectedRow selRow = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
            // A status other than CHECKED cancels, and the message shows the name of the current
            // status.
            if (!StatusEnum.CHECKED.getValue().equals(selRow.getBillStatus())) {
                this.getView()
                        .showMessage(String.format(ResManager.loadKDStringExt("\u5355\u636e\u72b6\u6001\u4e3a\u201c%s\u201d\uff0c\u65e0\u6cd5\u66f4\u6539\u8d23\u4efb\u4eba\u3002", "ProjectApprovalListPlugin_17",
                                "pmgt-pmas-formplugin", new Object[0]), StatusEnum.getEnumByValue(selRow.getBillStatus()).getName()));
                args.setCancel(true);
                return;
            }

            // The project must already have a proposal-stage approval success record.
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(selRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                    ProjectStatusEnum.APPROVAL_SUCC.getValue());
            if (proStatus == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u6682\u672a\u7acb\u9879\uff0c\u65e0\u6cd5\u66f4\u6539\u9879\u76ee\u8d1f\u8d23\u4eba\u3002", "ProjectApprovalListPlugin_18", "pmgt-pmas-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(), "pmas_pro_approval");
            DynamicObject project = null;
            if (projApproval != null) {
                project = projApproval.getDynamicObject("pro");
            }
            if (project != null) {
                // Any team bill of the project whose status is not CHECKED cancels the change; the
                // message names only the first such bill number.
                DynamicObject[] uncheckedTeams = BusinessDataServiceHelper.load("pmas_team", "id,billno",
                        new QFilter[] { new QFilter("project", "=", project.getPkValue()).and("billstatus", "<>",
                                StatusEnum.CHECKED.getValue()) });
                if (uncheckedTeams != null && uncheckedTeams.length > 0) {
                    this.getView().showMessage(String.format(
                            ResManager.loadKDStringExt("\u5b58\u5728\u9879\u76ee\u56e2\u961f\u7f16\u5236\u6216\u5ba1\u6838\u4e2d\u7684\u5355\u636e\u201c%s\u201d\uff0c\u8bf7\u7b49\u5f85\u5ba1\u6838\u901a\u8fc7\u540e\u518d\u53d8\u66f4\u9879\u76ee\u8d1f\u8d23\u4eba\u3002",
                                    "ProjectApprovalListPlugin_19", "pmgt-pmas-formplugin", new Object[0]),
                            uncheckedTeams[0].get("billno")));
                    args.setCancel(true);

                }

            }
        } else if (StringUtils.equals(OPERATE_APPROVAL, operateKey)) {
            // Approval and amount change both demand exactly one selected row; the follow-up forms
            // in afterDoOperation read row 0 without checking the count again.
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() != 1){
                this.getView().showErrorNotification(ResManager.loadKDStringExt("\u53ea\u80fd\u9009\u62e9\u4e00\u4e2a\u9879\u76ee\u8fdb\u884c\u6838\u51c6\u3002",
                        "ProjectApprovalListPlugin_20", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(OPERATE_CHANGE_APPROVALAMT, operateKey)) {
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() != 1){
                this.getView().showErrorNotification(ResManager.loadKDStringExt("\u53ea\u652f\u6301\u5bf9\u4e00\u4e2a\u9879\u76ee\u8fdb\u884c\u53d8\u66f4\u3002",
                        "ProjectApprovalListPlugin_21", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Walks the fields in the order getAllField sorts them. The first required field with no value
     * shows one tip naming the bill number and field name and returns false, so later missing
     * fields are not reported.
     */
    private boolean validateDynamicField(DynamicObject proApp) {
        boolean isValid = true;
        List<HashMap<String, Object>> allField = this.getAllField(proApp);
        if (!allField.isEmpty()) {

            for (HashMap<String, Object> map : allField) {
                // getAllField stores the required flag as the text "true" or "false", so a string
                // comparison is needed here.
                if ("true".equals(map.get("ismustinput"))) {
                    Object fieldType = map.get("fieldtype");
                    Object fieldValue = map.get("fieldvalue");
                    boolean isFillValue = this.isDynamicFieldFillValue(fieldType, fieldValue);
                    if (!isFillValue) {
                        this.getView().showTipNotification(
                                String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u7f16\u53f7\u4e3a\u201c%1$s\u201d\u7684\u8868\u5355\u7684\u201c%2$s\u201d\u3002", "ProjectApprovalListPlugin_22",
                                                "pmgt-pmas-formplugin", new Object[0]), proApp.getString("billno"),
                                        map.get("showname")));
                        isValid = false;
                        return isValid;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Turns the bill's dynamic field entries into maps keyed by fieldkey, showname, fieldtype,
     * fieldvalue and ismustinput, in display order.
     */
    private List<HashMap<String, Object>> getAllField(DynamicObject proApp) {

        List<HashMap<String, Object>> result = new ArrayList<>();
        // Long-text fields sort after all other types; otherwise entries go by seq. Example: A(seq
        // 1, long text), B(seq 2), C(seq 3) sort to B, C, A. A null fieldtype throws
        // NullPointerException in the comparison.
        Comparator<DynamicObject> dynamicObjectComparator = ((d1, d2) -> {
            String fieldType1 = d1.getString("fieldtype");
            String fieldType2 = d2.getString("fieldtype");
            if (!fieldType1.equals(fieldType2)) {
                // 如果字段类型不同，那么就将字段类型为长文本的排序放到后面
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                }
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            // 其余情况按照字段顺序排序
            return d1.getInt("seq") - d2.getInt("seq");
        });
        DynamicObjectCollection proFieldObjects = proApp.getDynamicObjectCollection("entryentity_dynamic");
        if (!proFieldObjects.isEmpty()) {
            // The sort reorders the entry collection of the loaded bill in place, not a copy.
            Collections.sort(proFieldObjects, dynamicObjectComparator);
            for (DynamicObject proField : proFieldObjects) {
                HashMap<String, Object> map = new HashMap<>(16);
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey", fieldKey);
                map.put("showname", proField.get("fieldname"));
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                // The flag is unboxed to a primitive boolean, so a null ismustinput throws
                // NullPointerException.
                map.put("ismustinput", Boolean.toString((Boolean) proField.get("ismustinput")));

                // Only assist-data fields also carry their group, under fieldKey plus "_groupId".
                if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                    map.put(fieldKey + GROUPID_SUFFIX_KEY, proField.get("group"));
                }

                result.add(map);
            }
        }
        return result;
    }

    /**
     * A null value always counts as unfilled; when the type is not a String, any non-null value
     * counts as filled.
     */
    protected boolean isDynamicFieldFillValue(Object fieldType, Object fieldValue) {
        boolean isFillValue = true;
        if (fieldValue == null) {
            return false;
        } else if (fieldType instanceof String) {
            String fieldTypeStr = (String) fieldType;
            switch (fieldTypeStr) {
                case "02":
                    // The value must be a numeric string. A non-numeric string makes
                    // Double.parseDouble throw NumberFormatException. An empty string and zero
                    // count as unfilled, so "", "0" and "0.00" all fail a required check.
                    double fieldValueDouble = StringUtils.isEmpty((String) fieldValue) ? 0.0 : Double.parseDouble((String) fieldValue);
                    if (fieldValueDouble == 0.0) {
                        isFillValue = false;
                    }
                    break;
                case "03":
                    // For type "03" an empty string is unfilled; any other type not listed counts
                    // as filled whenever its value is non-null. The value is cast to String, so a
                    // non-string value throws ClassCastException.
                    if (StringUtils.isEmpty((String) fieldValue)) {
                        isFillValue = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return isFillValue;
    }

    /**
     * Adds formId to the caller's map itself, so the map passed in gains that key; a null map is
     * replaced with a new one.
     */
    private void showForm(Map<String, Object> data, ShowType showType, String formId) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put("formId", formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(data);
        parameter.getOpenStyle().setShowType(showType);
        this.getView().showForm(parameter);
    }

    /**
     * Maps each quick-start key to an expense form and an "app" value. Example:
     * "biz_travel_apply_loan" adds isloan TRUE and app "tra" and opens er_tripreqbill. A key not
     * listed opens nothing.
     */
    private void quickStart(String operateKey, Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        switch (operateKey) {
            case "biz_travel_apply": // 出差申请
                data.put("app", "tra");
                showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
                break;
            case "biz_travel_apply_loan": // 出差申请(借款)
                data.put("isloan", Boolean.TRUE);
                data.put("app", "tra");
                showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
                break;
            case "biz_travel_reimburse": // 差旅报销单
                data.put("app", "tra");
                showForm(data, ShowType.MainNewTabPage, "er_tripreimbursebill");
                break;
            case "cost_apply": // 日常费用申请
                data.put("app", "exp");
                showForm(data, ShowType.MainNewTabPage, "er_dailyapplybill");
                break;
            case "loan": // 借款单
                data.put("app", "exp");
                showForm(data, ShowType.MainNewTabPage, "er_dailyloanbill");
                break;
            case "cost_reimburse": // 费用报销单
                data.put("app", "exp");
                showForm(data, ShowType.MainNewTabPage, "er_dailyreimbursebill");
                break;
            case "corporate_reimburse": // 对公报销单
                data.put("app", "exp");
                showForm(data, ShowType.MainNewTabPage, "er_publicreimbursebill");
                break;
        }
    }

    /**
     * Removes work entries flagged as hidden from every exported row, matching entries to their
     * flags by primary key.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        for (DynamicObject row : queryValues) {
            // The full bill is loaded so its "workentity" entries are available; the visible ones
            // are set on the exported row below.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "pmas_pro_approval");
            // Entries of the first loaded bill; these are the objects filtered and placed on the
            // export row.
            DynamicObjectCollection supervisionEntry = bill.getDynamicObjectCollection("workentity");
            if (supervisionEntry != null && supervisionEntry.size() > 0) {
                // A second load through the entity type supplies the hiddendata flags; if it
                // returns null the whole method returns, so later rows keep all their entries.
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(row.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
                if (projectApproval == null) {
                    return;
                }

                DynamicObjectCollection supervisionCollection = projectApproval.getDynamicObjectCollection("workentity");
                List<Object> supervisionList = new ArrayList<>(10);
                List<DynamicObject> workList = new ArrayList<>(10);
                if (supervisionCollection != null && supervisionCollection.size() > 0) {
                    for (DynamicObject supervision : supervisionCollection) {
                        boolean hideFlag = supervision.getBoolean("hiddendata");// 是否隐藏数据
                        if (hideFlag) {
                            supervisionList.add(supervision.getPkValue());
                        }
                    }
                }

                // Keeps entries whose key is not among the hidden ones. Example: entries 11, 12,
                // 13 with 12 hidden leave 11 and 13.
                for (DynamicObject supervision : supervisionEntry) {
                    if (!supervisionList.contains(supervision.getPkValue())) {
                        workList.add(supervision);
                    }
                }
                // The same collection is emptied and refilled, then set on the export row so the
                // export uses the filtered list.
                supervisionEntry.clear();
                supervisionEntry.addAll(workList);
                row.set("workentity", supervisionEntry);
            }
        }
    }

    /**
     * Opens follow-up forms only after the matching operation has run; most branches rely on the
     * checks already made in beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey)) {// 判断是否为变更项目负责人操作
            // 判断是否操作成功
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                // Row 0 is read without a size check because beforeDoOperation cancelled any
                // selection that was not a single row.
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projApproval =
                        BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");

                HashMap<String, Object> param = new HashMap<>();
                param.put("formId", "pmas_changeproleader");
                param.put("projApprovalID", projApproval.getPkValue());
                DynamicObject projObj = projApproval.getDynamicObject("pro");
                param.put("projectID", projObj.getPkValue());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);

                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(ADJUSTSUPERVISION, operateKey)) {
            // The work supervision adjustment has no check in beforeDoOperation, so every guard
            // for it lives here; an empty selection only shows a tip.
            ListSelectedRowCollection selectedRows =
                    ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6570\u636e\u3002",
                        "ProjectApprovalListPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            // The first row is loaded before the multi-row test, so a multi-row selection still
            // costs one load before it is rejected.
            DynamicObject proApproval =
                    BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                            "pmas_pro_approval");
            String billStatus = proApproval.getString("billstatus");
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(proApproval.getPkValue(),
                    ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                    ProjectStatusEnum.APPROVAL_SUCC.getValue());
            DynamicObject projectStatus = proApproval.getDynamicObject("prostatus");

            // Guards in order: more than one row, status not "C" or no proposal success record,
            // and finally a project status numbered as business closure, financial closure or
            // failed; only a project passing all three reaches the routing below.
            if (selectedRows.size() > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u6bcf\u6b21\u53ea\u80fd\u8c03\u6574\u4e00\u4e2a\u9879\u76ee\u7684\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8bbe\u7f6e\u3002",
                                "ProjectApprovalListPlugin_23", "pmgt-pmas-formplugin", new Object[0]));
            } else if (!billStatus.equals("C") || proStatus == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u9879\u76ee\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u8fdb\u884c\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u3002",
                                "ProjectApprovalListPlugin_25", "pmgt-pmas-formplugin", new Object[0]));
            } else if (projectStatus.getString("number").equals("BUSINESSCLOSURE_S")
                    || projectStatus.getString("number").equals("FINANCIALCLOSURE_S")
                    || projectStatus.getString("number").equals("FAILED_S")) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("\u9879\u76ee\u201c%s\u201d\u65e0\u6cd5\u8fdb\u884c\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u3002",
                                        "ProjectApprovalListPlugin_26", "pmgt-pmas-formplugin",
                                        new Object[0]),
                        projectStatus.getString("name")));
            } else {
                DynamicObject project = proApproval.getDynamicObject("pro");
                if (project != null) {
                    // Routing by supervision bill status: any "B" bill blocks with a tip;
                    // otherwise an "A" bill is opened by id; otherwise the latest "C" bill is
                    // opened with its id and the org; otherwise a new supervision opens with
                    // project, org and kind.
                    QFilter billStatusFilter = new QFilter("billstatus", "=", "B");
                    QFilter proFilter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObject[] superVisions = BusinessDataServiceHelper.load(
                            "pmas_projectsupervision", "id", new QFilter[] { billStatusFilter, proFilter });

                    if (superVisions.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "\u5f53\u524d\u9879\u76ee\u5b58\u5728\u672a\u5ba1\u6279\u7684\u8c03\u6574\u8bb0\u5f55\uff0c\u8bf7\u52ff\u91cd\u590d\u8c03\u6574\u3002",
                                "ProjectApprovalListPlugin_13", "pmgt-pmas-formplugin",
                                new Object[0]));
                    } else {
                        billStatusFilter = new QFilter("billstatus", "=", "A");
                        superVisions = BusinessDataServiceHelper.load(
                                "pmas_projectsupervision",
                                "id", new QFilter[] { billStatusFilter, proFilter });
                        if (superVisions.length > 0) {
                            DynamicObject superVision = superVisions[0];
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setPkId(superVision.getPkValue());
                            billShowParameter.setFormId("pmas_projectsupervision");
                            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(billShowParameter);
                        } else {
                            QFilter latestFilter = new QFilter("latestversion", "=", Boolean.TRUE);
                            billStatusFilter = new QFilter("billstatus", "=", "C");

                            superVisions = BusinessDataServiceHelper.load(
                                    "pmas_projectsupervision",
                                    "auditdate",
                                    new QFilter[]{billStatusFilter, proFilter,
                                            latestFilter});
                            HashMap<String, Object> map = new HashMap<>(16);
                            DynamicObject org = proApproval.getDynamicObject("org");
                            if (superVisions.length > 0) {
                                DynamicObject superVision = superVisions[0];
                                map.put("formId", "pmas_projectsupervision");
                                map.put("id", superVision.getPkValue());
                                map.put("orgId", org.getPkValue());
                                FormShowParameter parameter =
                                        FormShowParameter.createFormShowParameter(map);
                                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                this.getView().showForm(parameter);
                            } else {
                                map.put("formId", "pmas_projectsupervision");
                                map.put("projectId", project.getPkValue());
                                map.put("orgId", org.getPkValue());
                                map.put("projectkind",
                                        proApproval.getDynamicObject("kind").getPkValue());
                                FormShowParameter parameter =
                                        FormShowParameter.createFormShowParameter(map);
                                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                this.getView().showForm(parameter);
                            }
                        }
                    }
                }
            }
        } else if (StringUtils.equals(VIEWADJUSTSUPERVISION, operateKey)) {
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
                    .getBillListSelectedRowCollection();
            // Viewing adjustments needs exactly one row: more than one and none each only show a
            // tip.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u6bcf\u6b21\u53ea\u80fd\u67e5\u770b\u4e00\u4e2a\u9879\u76ee\u7684\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u8bb0\u5f55\u3002",
                                "ProjectApprovalListPlugin_27", "pmgt-pmas-formplugin",
                                new Object[0]));
            } else if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6570\u636e\u3002",
                        "ProjectApprovalListPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
            } else {
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject proApproval = BusinessDataServiceHelper
                        .loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
                String billStatus = proApproval.getString("billstatus");
                DynamicObject proStatus = ProjectApprovalHelper.getProStatus(proApproval.getPkValue(),
                        ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                        ProjectStatusEnum.APPROVAL_SUCC.getValue());
                // Same gate as the adjustment: status "C" and a proposal-stage approval success
                // record.
                if (!billStatus.equals("C") || proStatus == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u8be5\u9879\u76ee\u6682\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u67e5\u770b\u8c03\u6574\u8bb0\u5f55\u3002",
                                    "ProjectApprovalListPlugin_28", "pmgt-pmas-formplugin",
                                    new Object[0]));
                } else {
                    // Opens the supervision list filtered by project id; the filter is cleared
                    // first, so only the project filter applies. Project and kind ids go along as
                    // string custom parameters.
                    DynamicObject project = proApproval.getDynamicObject("pro");
                    DynamicObject projectKind = proApproval.getDynamicObject("kind");
                    ListShowParameter listShowParameter = new ListShowParameter();
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("project", project.getPkValue().toString());
                    map.put("projectkind", projectKind.getPkValue().toString());
                    QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
                    listShowParameter.setCustomParams(map);
                    listShowParameter.getListFilterParameter().setFilter(null);
                    listShowParameter.getListFilterParameter().setFilter(projectFilter);
                    listShowParameter.setBillFormId("pmas_projectsupervision");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
            }
        } else if (StringUtils.equals(OPERATE_APPROVAL, operateKey)) {
            // 校验未通过时不打开单据
            boolean success = args.getOperationResult().getValidateResult().isSuccess();
            if (!success){
                return;
            }

            // Opens the single selected approval bill in a tab and passes the operation key as the
            // custom parameter "operation".
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            ListSelectedRow selectedRow = selectedRows.get(0);
            Map<String, Object> param = new HashMap<>();
            param.put("operation", operateKey);

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(selectedRow.getPrimaryKeyValue());
            billShowParameter.setFormId("pmas_pro_approval");
            billShowParameter.setCustomParams(param);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);

        }else if (StringUtils.equals(OPERATE_REFRESH, operateKey)) {
            // 刷新左树
            constructLeftTree();
        }else if (StringUtils.equals(OPERATE_CHANGE_APPROVALAMT, operateKey)) {
            // Row 0 is safe to read because beforeDoOperation required exactly one row; an
            // approval that is missing or has no project opens nothing.
            ListSelectedRow selRow = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);

            DynamicObject proApproval =
                    BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(), "pmas_pro_approval");
            if (proApproval == null || proApproval.getDynamicObject("pro") == null) {
                return;
            }
            DynamicObject pro = proApproval.getDynamicObject("pro");
            DynamicObject org = proApproval.getDynamicObject("org");
            Map<String, Object> param = new HashMap<>();
            param.put("formId", "pmas_approval_amtmodify");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            // Opens the amount modification form as a new bill, with the project and org ids
            // passed as strings.
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("projectId", pro.getPkValue().toString());
            showParameter.setCustomParam("orgId", org.getPkValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cached setting id is removed as soon as it is read, so it affects only the next bill
        // opened after a "new" check.
        super.beforeShowBill(e);

        String projectKindSettingId = this.getView().getPageCache().get("projectKindSetting");
        this.getView().getPageCache().remove("projectKindSetting");

        if (StringUtils.isNotEmpty(projectKindSettingId)) {
            DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectKindSettingId),
                    EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            // When the control setting names a bill type, the new bill opens with that type; with
            // none, the default type stays.
            DynamicObject billType = (DynamicObject) projectKindSetting.get("probilltype");
            if (billType != null) {
                BillShowParameter parameter = e.getParameter();
                parameter.setBillTypeId(billType.getPkValue().toString());
            }
        }
    }


    /**
     * 构造项目分类树根节点
     */
    protected TreeNode rebuildProjectKindTreeRoot() {
        // 设置树根节点
        TreeNode root = new TreeNode();
        // A fixed non-numeric id, which lets beforeDoOperation tell the root apart from numeric
        // kind ids.
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(this.getRootNodeName());
        return root;
    }

    public String getRootNodeName() {
        // Localized name shown on the root node.
        return ResManager.loadKDString("\u5168\u90e8", "ProjectApprovalListPlugin_29", "pmgt-pmas-formplugin", new Object[0]);
    }

    /**
     * Only bills that need approval get a report org. The org and kind ids are passed as strings,
     * or as null when missing; a non-null result is set on the bill and saved at once.
     */
    protected void replenishReportOrg(DynamicObject proApp) {
        boolean needApproval = proApp.getBoolean("needapproval");
        if (needApproval) {
            DynamicObject org = proApp.getDynamicObject("org");
            DynamicObject kind = proApp.getDynamicObject("kind");
            String orgId = org != null ? org.getPkValue().toString() : null;
            String kindId = kind != null ? kind.getPkValue().toString() : null;
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
            if (reportOrg != null) {
                proApp.set("reportorg", reportOrg);
                SaveServiceHelper.save(new DynamicObject[] { proApp });
            }
        }
    }

    /**
     * 获取单据的组织字段
     */
    protected String getOrgKey() {
        // Uses the main org field of the list's bill entity, falling back to "org" when the entity
        // declares none.
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billFormId);
        return mainType.getMainOrg() == null ? SEARCH_USER_ORG_ID : mainType.getMainOrg();
    }

    /**
     * 获取单据的组织字段的过滤标识
     */
    protected String getOrgFilterKey() {
        // Field path for filtering by org id, e.g. "org" gives "org.id".
        return this.getOrgKey().concat(".id");
    }

    /**
     * 获取单据的项目字段
     */
    protected String getProjectKey() {
        return "pro";
    }

    /**
     * 获取项目字段的过滤标识
     */
    protected String getProjectFilterKey() {
        // Field path for filtering by project id, giving "pro.id".
        return this.getProjectKey().concat(".id");
    }

}
