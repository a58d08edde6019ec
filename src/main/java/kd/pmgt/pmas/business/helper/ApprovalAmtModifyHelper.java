package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 立项金额变更工具 (skeleton: filled by the approval amount modification issue)
 */
public class ApprovalAmtModifyHelper {

    public static void setFieldMustInputAndDateMask(String splitType, IFormView view) {
        throw new UnsupportedOperationException();
    }

    public static void setControlInfoEntry(DynamicObject approval, IDataModel model, IFormView view) {
        throw new UnsupportedOperationException();
    }
}
