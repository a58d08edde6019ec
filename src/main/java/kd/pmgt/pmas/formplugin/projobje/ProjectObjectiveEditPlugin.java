/*
 * Edit logic for the versioned project objective bill. Opening the form with invokeOper=copy and a
 * parentBillId makes the new bill the next version of that parent: the version is raised, the
 * parent is linked through relationobj, a fresh id is assigned and the parent's attachments are
 * copied across. On display, a version above 1 is treated as an adjustment and its identity fields
 * are locked. Un-invalidating is blocked once a newer version points back at the bill.
 * Invalidation takes two steps: a successful invalidbar opens a cancellation form, and its
 * returned data is saved before the invalid operation runs.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectObjectiveEditPlugin extends AbstractPmasBillPlugin {

    /**
     * invalidbar starts the cancellation flow; the final state change is made by the separate
     * invalid operation invoked in closedCallBack.
     */
    private static final String OPERATE_INVALID = "invalidbar";
    private static final String OPERATE_VALIDBAR = "validbar";
    private static final String CANCEL_FORM = "pmas_cancelinformation";
    /**
     * Custom parameter keys read in beforeBindData to detect an adjustment copy and to find its
     * source bill.
     */
    private static final String INVOKEOPER = "invokeOper";
    private static final String PARENTID = "parentBillId";
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String key = (String) this.getView().getFormShowParameter().getCustomParam(INVOKEOPER);
        Object parentBill = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        // All three conditions are needed; a plain new bill, or a copy without a parent, keeps its
        // loaded values.
        if (key != null && StringUtils.equals(key, "copy") && parentBill != null) {
            //项目目标书调整
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            // version must already be set on the model. Example: a copy of version 1 named Plan
            // becomes version 2 named Plan2, because the new version number is appended to the
            // parent's billname.
            BigDecimal newVersion = version.add(BigDecimal.ONE);
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(parentBill, "pmas_projectobjective");
            String adjustName = adjust.getString("billname") + newVersion;
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("relationobj", adjust);
            this.getModel().setValue("billname", adjustName);
            // 复制单据附件到新单据
            long nid = ORM.create().genLongId(this.getModel().getDataEntityType());
            this.getModel().setValue("id", nid);
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        // A version above 1 marks an adjusted copy: the link to the previous version is shown and
        // project, org and createorg are locked. A first version hides the link and unlocks
        // project and org, leaving createorg as it is.
        if (version.compareTo(BigDecimal.ONE) > 0) {
            this.getView().setVisible(Boolean.TRUE, "relationobj");
            this.getView().setEnable(Boolean.FALSE, "project");
            this.getView().setEnable(Boolean.FALSE, "org");
            this.getView().setEnable(Boolean.FALSE, "createorg");
        } else {
            this.getView().setVisible(Boolean.FALSE, "relationobj");
            this.getView().setEnable(Boolean.TRUE, "project");
            this.getView().setEnable(Boolean.TRUE, "org");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Un-invalidating is refused when any objective bill has relationobj equal to this one,
        // meaning a later version exists. Only ids are loaded because only the count is checked.
        if (OPERATE_VALIDBAR.equals(operateKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("relationobj", "=", pkValue);
            DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter});
            if (adjustObjs.length > 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "项目目标已调整，请勿反作废。如有需要，请操作最新版本。",
                        "ProjectObjectiveEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // After a successful invalidate of an audited, valid objective, the cancellation form
        // opens modally. The work continues in closedCallBack under the CANCEL_FORM action id.
        if (StringUtils.equals(OPERATE_INVALID, key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String billstatus = (String) this.getModel().getValue("billstatus");
            String objstatus = (String) this.getModel().getValue("objstatus");
            // The cancellation form opens only when the bill is audited and its objective status
            // is valid, both read after the operation has run.
            if (StringUtils.equals(billstatus, StatusEnum.CHECKED.getValue()) && StringUtils.equals(objstatus, ProjValidEnum.VALID.getValue())) {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(CANCEL_FORM);
                CloseCallBack closeCallBack = new CloseCallBack(this, CANCEL_FORM);
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // A null return means the cancellation form closed without data, so nothing is saved or
        // invalidated.
        if (StringUtils.equals(CANCEL_FORM, key) && returnData != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("operationdate", returnData.get("operationdate"));
            dataEntity.set("operator", returnData.get("operator"));
            dataEntity.set("opinion", returnData.get("opinion"));
            // The cancellation details are saved directly on the data entity first. The invalid
            // operation is then invoked on the view, and the operator field is repainted to show
            // the returned value.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().invokeOperation("invalid");
            this.getView().updateView("operator");
        }
    }


}
