package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouses and locations of the supply chain: a storage org's warehouses are those set up for
 * it (im_warehousesetup: org, warehouse); a warehouse's locations are its entry rows
 * (bd_warehouse: entryentity.location).
 */
public class SCMHelper {

    public static Long[] getAllWarehouseIDs(String storageOrgNumber) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse",
                new QFilter("org.number", "=", storageOrgNumber).toArray())) {
            if (row.getLong("warehouse") != 0L) {
                ids.add(row.getLong("warehouse"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * The locations of the warehouse; empty without a warehouse.
     */
    public static List<Long> getAllLocationIDs(DynamicObject warehouse) {
        List<Long> ids = new ArrayList<>();
        if (warehouse == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "entryentity.location",
                new QFilter("id", "=", warehouse.getPkValue()).toArray())) {
            long location = row.getLong("entryentity.location");
            if (location != 0L && !ids.contains(location)) {
                ids.add(location);
            }
        }
        return ids;
    }
}
