// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/** Writes a data entity as JSON (base data as {id, number, name}, entries as arrays), handing on to Jackson. */
public class DcJsonSerializer {
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    /**
     * Does nothing in this stub, and toMap writes locale text as plain strings, whereas the
     * platform setting chooses whether full multi-language values are written.
     */
    public void setIsLocaleValueFull(boolean full) {
    }

    public String serializeToString(Object obj, Object context) {
        return SerializationUtils.toJsonString(toMap((DynamicObject) obj));
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", ref.getPkValue());
                m.put("number", ref.get("number"));
                m.put("name", ref.get("name") == null ? null : ref.get("name").toString());
                v = m;
            } else if (v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof java.util.Date) {
                v = standin.Out.fmt(v);
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
