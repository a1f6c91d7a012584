/*
 * Looks up supply chain base data ids: the locations under given warehouses and the warehouses an
 * inventory org has set up. The single-warehouse overload wraps the warehouse key in an array and
 * reuses the array version.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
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
        // One query with an in filter covers all warehouses; the set collapses repeated ids.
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
        // The result is copied into a new ArrayList, which is empty when no warehouse is given.
        return warehouse == null ? new ArrayList<>() : new ArrayList<>(getAllLocationIDs(new Object[] {warehouse.getPkValue()}));
    }

    /** The ids of the warehouses the inventory org has set up (im_warehousesetup: org, warehouse). */
    public static Long[] getAllWarehouseIDs(String orgNumber) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // The org is matched by its number through the org reference, not by id; the LinkedHashSet
        // keeps first-seen order without duplicates.
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse",
                new QFilter("org.number", "=", orgNumber).toArray())) {
            ids.add(row.getLong("warehouse"));
        }
        return ids.toArray(new Long[0]);
    }
}
