package kd.pmgt.pmbs.business.projectkind;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 项目分类服务 (skeleton: filled by the project approval issue)
 */
public class ProjectKindService {

    public DynamicObject[] getAuthorizedProjectKindList(Object param, Long orgId) {
        throw new UnsupportedOperationException();
    }

    public List<TreeNode> getNodes(DynamicObject[] kinds) {
        throw new UnsupportedOperationException();
    }
}
