/*
 * Edit logic for the project purchase requirement plan bill: changing its project validates the
 * choice and copies figures from the project's approval record. A cleared project empties the
 * purchaseplanentry rows. A project with no approval, or one already used by another plan bill, is
 * rejected by clearing the field and showing a tip. Otherwise the currency and the two budget
 * amounts are copied from the approval.
 */
package kd.pmgt.pmas.formplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;

/**
 * 项目采购需求计划单编辑插件
 */
public class ProjectPurchasePlanEditPlugin extends AbstractPmasBillPlugin {

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set is examined, and only the project field is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (key) {
            case "project":
                projectChanged(newValue);
                break;
        }
    }

    /*
    功能：项目变更时校验项目并带出立项信息
     */
    protected void projectChanged(Object newValue) {

        // A null project means the field was cleared, so the entry rows are emptied as well.
        if (newValue == null) {
            this.getModel().deleteEntryData("purchaseplanentry");
            return;
        }

        DynamicObject project = (DynamicObject) newValue;
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        boolean exists = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{proQFilter});
        if(!exists) {
            this.getModel().setValue("project", null);
            this.getView().showTipNotification(ResManager.loadKDString( "请选择项目立项的项目。", "ProjectPurchasePlanEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
            return;
        }

        //不允许项目重复录入采购需求计划单
        QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());
        DynamicObject sameProBill = QueryServiceHelper.queryOne("pmas_purchaseplan", "id", new QFilter[]{projectQFilter});
        // A match is rejected only if it is a different bill. Re-selecting the project on the plan
        // that already owns it passes because the ids are equal.
        if(sameProBill != null && !this.getModel().getDataEntity().getPkValue().equals(sameProBill.get("id"))) {
            this.getModel().setValue("project", null);
            this.getView().showTipNotification(ResManager.loadKDString("该项目已存在项目采购需求计划，请前往处理", "ProjectPurchasePlanEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
            return;
        }

        // Uses the same pro filter that passed the exists check above, so an approval record is
        // found for this project.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
        this.getModel().setValue("currency", approval.get("currencyfield"));
        this.getModel().setValue("projectbugamt", approval.get("projcetbugamt"));
        this.getModel().setValue("proyearbudgetamt", approval.get("proyearbudgetamt"));
    }
}
