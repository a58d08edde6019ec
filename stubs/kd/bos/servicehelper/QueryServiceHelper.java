// Stand-in for the host platform's query service: flat rows of the selected fields (stubs/, not the real platform).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    private static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        List<DynamicObject> rows = Store.select(entity, filters, orderBy, top);
        for (DynamicObject row : rows) {
            DynamicObject flat = new DynamicObject(type);
            flat.getValues().clear();
            for (String field : selectFields.split(",")) {
                String f = field.trim();
                if (f.isEmpty()) {
                    continue;
                }
                Object v = Filters.path(row, f);
                flat.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(flat);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }
}
