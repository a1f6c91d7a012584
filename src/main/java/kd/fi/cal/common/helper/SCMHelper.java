package kd.fi.cal.common.helper;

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
}
