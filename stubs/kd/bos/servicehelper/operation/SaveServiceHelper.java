// Stand-in of the platform's save service: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
