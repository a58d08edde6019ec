// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IFormView getParentView();

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    Object getService(Class<?> type);

    /** The client downloads the file at this path (export). */
    void download(String url);
}
