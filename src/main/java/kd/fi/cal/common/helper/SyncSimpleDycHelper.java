package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads business bills to hand to the business service.
 */
public class SyncSimpleDycHelper {

    /** The stored bills of the entity with those ids; missing ones are left out. */
    public DynamicObject[] getSimpleBillDycs(String entity, Set<Long> ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
