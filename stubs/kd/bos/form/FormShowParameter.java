// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private OperationStatus status;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /** "formId", "pkId" and "customParams" are read as such; every other key becomes a custom parameter. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = map.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            switch (e.getKey()) {
                case "formId":
                    p.setFormId((String) e.getValue());
                    break;
                case "pkId":
                    ((BillShowParameter) p).setPkId(e.getValue());
                    break;
                case "customParams":
                    ((Map<Object, Object>) e.getValue()).forEach((k, v) -> p.setCustomParam(k.toString(), v));
                    break;
                default:
                    p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
