/*
 * Handles the confirm operation of an opinion dialog. If neither decision field is set, it shows a
 * tip and the dialog stays open; otherwise it sends the parent view a map holding an agree flag
 * and the opinion, then closes the dialog.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SetOpinionUIPlugin extends AbstractFormPlugin {

	private static final String CONFIRM_OP = "confirm";

	private static final String OPINION_FIELD = "opinion";

	private static final String REJECT_BTN = "rejectbtn";

	private static final String AGREE_BTN = "agreebtn";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case CONFIRM_OP: {
				Object opinion = this.getModel().getValue(OPINION_FIELD);
				Boolean reject = (Boolean) this.getModel().getValue(REJECT_BTN);
				Boolean agree = (Boolean) this.getModel().getValue(AGREE_BTN);
				// With no decision chosen, nothing is returned to the parent and the dialog is not
				// closed.
				if (!reject && !agree) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择审批决策。", "SetOpinionUIPlugin_0", "pmgt-pmas-formplugin"));
					break;
				}
				Map<String, Object> map = new HashMap<>();
				// Reject is checked first, so if both fields are true the parent receives agree =
				// false.
				if (reject) {
					map.put("agree", Boolean.FALSE);
				} else {
					map.put("agree", Boolean.TRUE);
				}
				map.put(OPINION_FIELD, opinion);
				// Data is handed to the parent before the close operation runs, so the parent gets
				// it as the dialog closes.
				this.getView().returnDataToParent(map);
				this.getView().invokeOperation("close");
				break;
			}
			default:
				break;
		}

	}

}
