// Stand-in for the host platform's ORM: only id generation (stubs/, not the real platform).
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.genId();
    }

    public long genLongId(String entity) {
        return Store.genId();
    }
}
