// Stand-in of the platform's delete service: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the entity's objects that match the filters; how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.find(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }
}
