/*
 * Builds the parameter for opening a project's own bd_project bill; the caller still has to show
 * it.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 项目工具
 */
public class ProjectHelper {

    /**
     * 项目自身的详情表单，只读打开
     */
    public static BillShowParameter getProjectDetailShowParameter(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bd_project");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        // Opens in a new tab of the main page.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
