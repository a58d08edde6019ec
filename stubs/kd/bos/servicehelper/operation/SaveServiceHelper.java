// Stand-in for the host platform's save service (stubs/, not the real platform).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Out;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
            Out.line("saved " + obj.getDynamicObjectType().getName() + " " + obj.getPkValue());
        }
        return objs;
    }
}
