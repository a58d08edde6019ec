package kd.pmgt.pmbs.business.helper.project;

import java.util.Map;
import java.util.Set;

import kd.bos.list.IListView;

/**
 * 项目权限过滤工具 (skeleton: filled by the project approval issue)
 */
public class ProjectPermFilterHelper {

    public static Map<String, Set<Long>> getHasPermOrgMap(IListView view, String orgKey, String orgFilterKey) {
        throw new UnsupportedOperationException();
    }

    public static Set<Long> getHasPermProjectList(IListView view, Map<String, Set<Long>> orgMap, String orgKey, String projectKey) {
        throw new UnsupportedOperationException();
    }

    public static boolean isFilterFieldSelectedNoLimit(IListView view, String orgFilterKey) {
        throw new UnsupportedOperationException();
    }
}
