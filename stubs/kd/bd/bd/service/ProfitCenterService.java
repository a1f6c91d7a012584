// Stand-in of the base data application's profit center service: the profit centers of each org,
// read from the profit center mappings (bd_profitcentermapping: org, profitcenter) in the store.
package kd.bd.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterService {
    public Map<Long, List<Long>> getProfitCenterIdsByOrg(Set<Long> orgIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        QFilter filter = new QFilter("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_profitcentermapping", "org,profitcenter", filter.toArray())) {
            result.computeIfAbsent(row.getLong("org"), k -> new ArrayList<>()).add(row.getLong("profitcenter"));
        }
        return result;
    }
}
