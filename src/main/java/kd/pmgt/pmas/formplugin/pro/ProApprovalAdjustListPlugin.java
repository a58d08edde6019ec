/*
 * Guards the list's "appadjust" operation and then opens the approval adjustment form.
 * beforeDoOperation takes the project id from the "projectId" custom parameter, or else from the
 * project of the first selected adjustment row. It then checks that the project has an approval
 * record and no adjustment whose billstatus is other than "C". If either check fails it shows a
 * tip and cancels. Otherwise it passes the approval id and, when present, the highest-version "C"
 * adjustment id to showForm, which opens "pmas_pro_approvaladjust" in a new main tab.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

public class ProApprovalAdjustListPlugin extends AbstractPmgtTreeListPlugin {
    /**
     * Operation key handled here; any other key only goes through the superclass handler.
     */
    private static final String OPERATE_PROADJUST = "appadjust";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OPERATE_PROADJUST.equals(operateKey)) {

            Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
            if(StringUtils.isBlank(projectId)) {
                //从列表界面新增，而不是从树新增考虑
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
                // With nothing selected the method returns without cancelling, so the operation
                // goes on with no checks and no form opened.
                if(selectedRows.size() == 0) {
                    return;
                }
                // Only the first selected row is used. If its record or its "pro" value is
                // missing, projectId stays blank.
                ListSelectedRow row = selectedRows.get(0);
                Object adjustId = row.getPrimaryKeyValue();
                DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId,"pmas_pro_approvaladjust");
                if(adjust!=null){
                    DynamicObject projectObj = adjust.getDynamicObject("pro");
                    if(projectObj!=null){
                        projectId = projectObj.getPkValue();
                    }
                }
            }

            //查找到对应的立项信息
            DynamicObject projApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{ new QFilter("pro", "=",projectId )});
            // Without an approval record there is nothing to adjust, so the operation is
            // cancelled.
            if(projApproval == null){
                this.getView().showTipNotification(ResManager.loadKDString("当前项目不存在立项记录，无法调整。", "ProApprovalAdjustListPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
            QFilter filter =  new QFilter("pro","=", project.getPkValue());
            QFilter unauditedFilter = new QFilter("billstatus","!=","C");
            DynamicObject[] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id",
                    new QFilter[]{filter,unauditedFilter});
            // A single row with billstatus other than "C" is enough to show the tip and cancel.
            if(proAdjust.length>0){
                this.getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。", "ProApprovalAdjustListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter auditedFilter = new QFilter("billstatus","=","C");
            DynamicObject[] proAdjustAud = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id",
                    new QFilter[]{filter, auditedFilter},"version desc");
            HashMap<String,Object> customMap = new HashMap<>();
            // A project with no "C" adjustment yet gets only "projApprovalId".
            if(proAdjustAud.length>0){
                customMap.put("proAdjustId", proAdjustAud[0].getPkValue());
            }
            customMap.put("projApprovalId", projApproval.getPkValue());
            showForm(customMap, ShowType.MainNewTabPage, "pmas_pro_approvaladjust");
        }
    }

    private void showForm(Map<String, Object> data, ShowType showType, String formId) {
        if (data == null) {
            data = new HashMap<>();
        }
        // The target form id travels in the same map as the custom values and overwrites any
        // "formId" key the caller set.
        data.put("formId",formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(data);
        parameter.getOpenStyle().setShowType(showType);
        this.getView().showForm(parameter);
    }

}
