// Stand-in of the platform's delete service: removes the matching objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Store.find(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            n++;
        }
        return n;
    }
}
