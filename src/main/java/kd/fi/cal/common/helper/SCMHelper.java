package kd.fi.cal.common.helper;

import java.util.List;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Supply chain base data.
 */
public class SCMHelper {

    /**
     * The ids of the locations (bd_location) of the warehouses.
     */
    public static Set<Long> getAllLocationIDs(Object[] warehouseIds) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_location", "id",
                new QFilter("warehouse", "in", warehouseIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The ids of the locations of the warehouse; empty without one.
     */
    public static List<Long> getAllLocationIDs(DynamicObject warehouse) {
        return warehouse == null ? new ArrayList<>() : new ArrayList<>(getAllLocationIDs(new Object[] {warehouse.getPkValue()}));
    }

    /**
     * The ids of the warehouses set up for the storage org (im_warehousesetup: org, warehouse).
     */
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
}
