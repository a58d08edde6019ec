/*
 * Supplies the parts for permission filtering on pmas lists. getHasPermOrgMap puts the orgs where
 * the current user has view permission on the list's bill under one key. getHasPermProjectList
 * takes such a map and returns the projects the user belongs to through a checked team whose org
 * is outside those orgs. isFilterFieldSelectedNoLimit tells whether an org filter was picked
 * without a value.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目权限过滤工具
 */
public class ProjectPermFilterHelper {

    private static final String APP_ID = "pmas";
    private static final String PERM_ITEM_VIEW = "view";

    /**
     * 当前用户对列表单据有查看权限的组织，按单据组织字段归组
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView view, String orgKey, String orgFilterKey) {
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), APP_ID,
                view.getBillFormId(), PERM_ITEM_VIEW);
        // The map holds exactly one entry, keyed by orgKey.
        Map<String, Set<Long>> orgMap = new HashMap<>(2);
        orgMap.put(orgKey, new HashSet<>(orgs));
        return orgMap;
    }

    /**
     * 当前用户作为项目团队成员（团队已审核）参与、且项目组织不在有权组织内的项目
     */
    public static Set<Long> getHasPermProjectList(IListView view, Map<String, Set<Long>> orgMap, String orgKey, String projectKey) {
        Set<Long> orgs = new HashSet<>();
        // Org sets under every key are merged, and the keys themselves are ignored.
        orgMap.values().forEach(orgs::addAll);
        QFilter filter = new QFilter("memberentry.member", "=", RequestContext.get().getCurrUserId());
        // "C" is the same code as StatusEnum.CHECKED.
        filter.and(new QFilter("billstatus", "=", "C"));
        Set<Long> projects = new HashSet<>();
        for (DynamicObject team : BusinessDataServiceHelper.load("pmas_team", "project,project.org", new QFilter[]{filter})) {
            DynamicObject project = team.getDynamicObject("project");
            DynamicObject org = project == null ? null : project.getDynamicObject("org");
            // A project with no org is included too.
            if (project != null && (org == null || !orgs.contains((Long) org.getPkValue()))) {
                projects.add((Long) project.getPkValue());
            }
        }
        return projects;
    }

    /**
     * 列表过滤中组织字段选了“不限”（已选但无值）
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView view, String orgFilterKey) {
        List<Object> values = view.getControlFilters().getFilters().get(orgFilterKey);
        // Null means the field is absent from the filters; an empty list means it was picked
        // without a value.
        return values != null && values.isEmpty();
    }
}
