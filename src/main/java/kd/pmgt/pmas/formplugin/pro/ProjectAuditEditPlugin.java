/*
 * Drives the project audit bill form. Once data is bound, it embeds the project approval form for
 * the bill's project in the pendingdetails container. It also keeps the reporting organization
 * field's required flag in step with the canreport checkbox. Ticking canreport looks up a
 * reporting organization from the kind and org values, then either fills the field or undoes the
 * tick, while unticking clears it. After a successful report operation the report status field is
 * refreshed.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;

/**
 * 通过项目单审核插件
 */
public class ProjectAuditEditPlugin extends AbstractPmasBillPlugin {

	/**
	 * Key of the report operation.
	 */
	protected static final String REPORT = "report";

	//数据加载后
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The project value is cast straight to a String and used as the primary key of the
		// pmas_pro_approval record shown in the container.
		String projectId = (String) this.getModel().getValue("project");
		Map<String, Object> map = new HashMap<>();
		map.put("pkId", projectId);
		map.put("formId", "pmas_pro_approval");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setCustomParam("openSource", "proAudit");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("pendingdetails");
		getView().showForm(parameter);

		// 需要上报时，上报组织必录；
		BasedataEdit reportingorg = this.getControl("reportingorg");
		// canreport is unboxed directly, so it must hold a non-null boolean when the form loads.
		reportingorg.setMustInput((boolean) this.getModel().getValue("canreport"));
	}

	/**
	 * 属性变更
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, and only canreport is acted on.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String name = e.getProperty().getName();
		switch (name) {
		case "canreport":
			// 需要上报；
			if ((boolean) newValue) {
				DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				if (projectKind != null && org != null) {
					/**
					 * 从基础资料里面查出对应的上报组织；来判断
					 */
					DynamicObject reportOrg = ReportConfigUtils.gainReportorg(projectKind.getPkValue() + "",
							org.getPkValue() + "", "pmas_proj_audit");
					// With no configured reporting organization the tick is undone. The reset runs
					// between beginInit and endInit so it is applied as initialization rather than
					// as an edit, and updateView then repaints the checkbox.
					if (reportOrg == null) {
						this.getView()
								.showTipNotification(ResManager.loadKDString(
										"“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。", "ProjectAuditEditPlugin_0",
										"pmgt-pmas-formplugin", new Object[0]));
						//清空；
						this.getModel().beginInit();
						this.getModel().setValue("canreport", false);
						this.getModel().endInit();
						this.getView().updateView(name);
					} else {
						this.getModel().setValue("reportingorg", reportOrg);
					}
				}
				// Reached whenever canreport turns true, including when kind or org is empty and
				// no lookup was made.
				BasedataEdit reportingorg = this.getControl("reportingorg");
				reportingorg.setMustInput(true);
			} else {
				// 设置上报组织为空；
				this.getModel().setValue("reportingorg", null);
				// 上报组织不需要必填；
				BasedataEdit reportingorg = this.getControl("reportingorg");
				reportingorg.setMustInput(false);
			}
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		switch (operateKey) {
		case REPORT:
			// The status field is refreshed only on success; a null result is skipped.
			if (operationResult != null && operationResult.isSuccess()) {
				this.getView().updateView("reportstatus");
			}
			break;
		}
	}

}
