package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamsHelper {

    /**
     * Whether the cost account's policy accounts by cost element.
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("calpolicy.calbycostelement");
    }

    /**
     * The cost types assigned to the orgs per cost account (cal_costtypeorg: costaccount, org,
     * costtype, effectdate, invaliddate), by "costAccountId@orgId".
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        Map<String, Set<DynamicObject>> costTypes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costtypeorg",
                "costaccount,org,costtype.id,effectdate,invaliddate", new QFilter("org", "in", orgIds).toArray())) {
            String key = row.getLong("costaccount") + "@" + row.getLong("org");
            costTypes.computeIfAbsent(key, k -> new HashSet<>()).add(row);
        }
        return costTypes;
    }
}
