/*
 * Supplies the cost accounting sync with bill objects. Bills still stored are loaded with just
 * their id and bill number. Bills already deleted are rebuilt as unsaved objects of the same
 * entity from their cost records, carrying the same two fields.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The source bills that the cost accounting service syncs, as the objects it takes.
 */
public class SyncSimpleDycHelper {

    /** The stored bills of the entity with those ids. */
    public DynamicObject[] getSimpleBillDycs(String entity, Set<Long> billIds) {
        // Only id and billno are loaded. Ids with no stored bill are simply absent from the array.
        return BusinessDataServiceHelper.load(entity, "id,billno", new QFilter("id", "in", billIds).toArray());
    }

    /**
     * Bills that are gone from the store, rebuilt from their cost records (id and bill number), so
     * the service can take their cost records back.
     */
    public List<DynamicObject> buildDelBizBillDycsByCostRecord(String entity, Set<Long> bizBillIds) {
        // Cost records are matched by the bill's entity number and the business bill ids.
        QFilter filter = new QFilter("bizentityobject", "=", entity);
        filter.and("bizbillid", "in", bizBillIds);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "bizbillid,billno", filter.toArray())) {
            // The object is new and never saved; it only carries id and billno. A bill with
            // several cost records yields one object per record.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("id", record.getLong("bizbillid"));
            bill.set("billno", record.getString("billno"));
            bills.add(bill);
        }
        return bills;
    }
}
