/*
 * Loads the project kinds an org can use and builds them into TreeNode trees by their parent link.
 */
package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目分类服务
 */
public class ProjectKindService {

    private static final String PROJECT_KIND = "bd_projectkind";

    /**
     * 组织可使用的已启用项目分类，按编码排序
     */
    public DynamicObject[] getAuthorizedProjectKindList(Object param, Long orgId) {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("org", "=", orgId));
        return BusinessDataServiceHelper.load(PROJECT_KIND, "id,number,name,parent,isleaf", new QFilter[]{filter}, "number");
    }

    /**
     * 按上级分类组装树节点；上级不在列表中的分类作为顶层节点返回
     */
    public List<TreeNode> getNodes(DynamicObject[] kinds) {
        // Insertion order follows the number-sorted load, so roots and each node's children come
        // out in number order.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject kind : kinds) {
            DynamicObject parent = kind.getDynamicObject("parent");
            String parentId = parent == null ? null : parent.getPkValue().toString();
            String id = kind.getPkValue().toString();
            // Nodes are keyed by id as text, which is also how parent ids are looked up.
            nodes.put(id, new TreeNode(parentId, id, kind.getString("name")));
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            // Nodes are attached only after all of them exist, so a child that sorts before its
            // parent still ends up under it.
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }
}
