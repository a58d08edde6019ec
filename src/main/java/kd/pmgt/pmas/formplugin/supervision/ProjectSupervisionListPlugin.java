/*
 * Drives a tree list of project supervision bills. beforeBindData stores the incoming project and
 * projectkind parameters in the page cache, and beforeShowBill passes them as Long parameters to
 * any bill opened from the list. On the newentity operation, beforeDoOperation finds the project,
 * either from the show parameters or from the first selected row's bill. It then checks the
 * project's approval status and bills already on record. Depending on the result, it blocks with a
 * tip, reopens an existing bill, or opens a new one in a main tab.
 */
package kd.pmgt.pmas.formplugin.supervision;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

public class ProjectSupervisionListPlugin extends AbstractPmgtTreeListPlugin {

	private static final String OPERATE_NEW = "newentity";// 新增

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String project = (String) formShowParameter.getCustomParam("project");
		String projectKind = (String) formShowParameter.getCustomParam("projectkind");
		// Only non-blank values are cached, so beforeShowBill finds a key only when the list was
		// opened with that parameter.
		Map<String, String> map = new HashMap<>(16);
		if (StringUtils.isNotBlank(project))
			map.put("project", project);
		if (StringUtils.isNotBlank(projectKind))
			map.put("projectkind", projectKind);
		this.getView().getPageCache().put(map);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
			case OPERATE_NEW: {

				// 判断是否是主页面调用
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String project = (String) formShowParameter.getCustomParam("project");

				// Without a project parameter, the project comes from the first selected
				// supervision bill. With no rows selected, the method exits before any check.
				if (StringUtils.isBlank(project)) {
					ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
							.getBillListSelectedRowCollection();
					if (selectedRows.size() == 0) {
						return;
					}
					ListSelectedRow row = selectedRows.get(0);
					Object supervisionId = row.getPrimaryKeyValue();
					DynamicObject supervision = BusinessDataServiceHelper.loadSingle(supervisionId,
							"pmas_projectsupervision");
					if (supervision != null) {
						DynamicObject projectObj = supervision.getDynamicObject("project");
						if (projectObj != null) {
							project = projectObj.getPkValue().toString();
						}
					}
				}

				String projectkind = (String) formShowParameter.getCustomParam("projectkind");

				QFilter billStatusFilter = new QFilter("billstatus", "=", "B");
				QFilter proFilter = new QFilter("project.id", "=", Long.valueOf(project));

				// Reads only the prostatus field of the project's approval record, matched through
				// its pro reference.
				DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "prostatus",
						new QFilter[] { new QFilter("pro.id", "=", Long.valueOf(project)) });

				DynamicObject proStatus = null;
				if (proApproval != null) {
					proStatus = proApproval.getDynamicObject("prostatus");
				}

				// Both a missing approval record and an empty status block the operation with the
				// "not approved" tip.
				if (proStatus == null) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("项目未立项通过，无法进行“工作督导调整”。",
									"ProjectSupervisionListPlugin_0", "pmgt-pmas-formplugin"));
					return;
				}

				// Status numbers BUSINESSCLOSURE_S, FINANCIALCLOSURE_S and FAILED_S fall to the
				// else branch, which names the status in the tip. Any other status goes on to the
				// bill checks below.
				if (!proStatus.getString("number").equals("BUSINESSCLOSURE_S")
						&& !proStatus.getString("number").equals("FINANCIALCLOSURE_S")
						&& !proStatus.getString("number").equals("FAILED_S")) {

					// A status-B bill for this project blocks a new adjustment, which the tip
					// describes as unapproved records.
					DynamicObject[] supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision", "id",
							new QFilter[] { billStatusFilter, proFilter });
					if (supervisions != null && supervisions.length > 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。", "ProjectSupervisionListPlugin_2",
										"pmgt-pmas-formplugin"));
						return;
					}

					// If a status-A bill exists, the first one loaded is reopened by primary key
					// instead of creating another.
					billStatusFilter = new QFilter("billstatus", "=", "A");
					supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision", "id",
							new QFilter[] { billStatusFilter, proFilter });
					if (supervisions != null && supervisions.length > 0) {
						DynamicObject superVision = supervisions[0];
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setPkId(superVision.getPkValue());
						billShowParameter.setFormId("pmas_projectsupervision");
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(billShowParameter);
						return;
					}

					// If neither check matched, look for the latest-version bill with status C and
					// open it by id through a form parameter map.
					billStatusFilter = new QFilter("billstatus", "=", "C");
					QFilter latestFilter = new QFilter("latestversion", "=", Boolean.TRUE);
					supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision", "auditdate",
							new QFilter[] { billStatusFilter, proFilter, latestFilter });
					HashMap<String, Object> map = new HashMap<>(16);
					if (supervisions.length > 0) {
						DynamicObject superVision = supervisions[0];
						map.put("formId", "pmas_projectsupervision");
						map.put("id", superVision.getPkValue());
						FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
						parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(parameter);
						return;
					} else {
						// With no such bill, a fresh form opens, carrying projectId as the string
						// and projectkind as a Long, or null when blank.
						map.put("formId", "pmas_projectsupervision");
						map.put("projectId", project);
						map.put("projectkind", StringUtils.isNotBlank(projectkind) ? Long.valueOf(projectkind) : null);
						FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
						parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(parameter);
						return;
					}
				} else {

					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("项目“%s”无法调整“工作督导”。", "ProjectSupervisionListPlugin_1", "pmgt-pmas-formplugin"),
							proStatus.getString("name")));
				}

			}
			default:
				break;
		}

	}

	/**
	 * Turns cached ids into Long parameters for the bill being shown. For example, a cached
	 * project "1001" becomes projectId 1001L. Absent or blank keys are not set.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		String projectKindID = getView().getPageCache().get("projectkind");
		String projectID = getView().getPageCache().get("project");
		if (StringUtils.isNotBlank(projectID)) {
			e.getParameter().setCustomParam("projectId", Long.valueOf(projectID));
		}
		if (StringUtils.isNotBlank(projectKindID)) {
			e.getParameter().setCustomParam("projectkind", Long.valueOf(projectKindID));
		}
	}
}
