package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Supply chain base data the module reads: the warehouses an inventory org has set up
 * (im_warehousesetup: org, warehouse) and the locations of warehouses (bd_location: warehouse).
 */
public class SCMHelper {

    public static Long[] getAllWarehouseIDs(String orgNumber) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter filter = new QFilter("org.number", "=", orgNumber);
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray())) {
            ids.add(row.getLong("warehouse"));
        }
        return ids.toArray(new Long[0]);
    }

    public static List<Long> getAllLocationIDs(Object[] warehouseIds) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("warehouse", "in", Arrays.asList(warehouseIds));
        for (DynamicObject row : QueryServiceHelper.query("bd_location", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static List<Long> getAllLocationIDs(DynamicObject warehouse) {
        return getAllLocationIDs(new Object[] {warehouse.getPkValue()});
    }
}
