package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Supply chain base data that the costing forms filter by.
 */
public class SCMHelper {

    /** The warehouses (bd_warehouse) of the storage org with that number (createorg). */
    public static Long[] getAllWarehouseIDs(String storageOrgNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject w : QueryServiceHelper.query("bd_warehouse", "id", new QFilter("createorg.number", "=", storageOrgNumber).toArray())) {
            ids.add(w.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }
}
