/*
 * Reads settings that drive cost accounting: an org's app parameter of the module, a cost
 * account's cost-element flag, the cost types assigned per account and org, and integer parameters
 * of the module with a default row limit. Each method runs its own query.
 */
package kd.fi.cal.common.helper;

import java.util.Set;
import java.util.Map;
import java.util.HashSet;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The module's app parameters of an org, and parameters that a cost account carries.
 */
public class ParamsHelper {
    // 存货核算应用
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    /**
     * The org's app parameter of the key; null when it is not set.
     */
    public static Object getAppParam(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(CAL_APP_ID, "10", orgId, 0L, key);
    }

    /**
     * Whether the cost account keeps its costs by cost element (its field costelementbyacct).
     */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,costelementbyacct",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account reads as false rather than failing.
        return account != null && account.getBoolean("costelementbyacct");
    }

    /**
     * The cost types assigned to the orgs per cost account (cal_costtypeorg: costaccount, org,
     * costtype, effectdate, invaliddate), by "costAccountId@orgId".
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        Map<String, Set<DynamicObject>> costTypes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costtypeorg",
                "costaccount,org,costtype.id,effectdate,invaliddate", new QFilter("org", "in", orgIds).toArray())) {
            // Account 5 and org 9 give the key "5@9"; several rows of one pair share that key's
            // set, so an org can carry more than one cost type per account.
            String key = row.getLong("costaccount") + "@" + row.getLong("org");
            costTypes.computeIfAbsent(key, k -> new HashSet<>()).add(row);
        }
        return costTypes;
    }

    /** The row limit of a query form when the module's parameters do not set one. */
    private static final int DEFAULT_LIMIT = 10000;

    /** A numeric parameter of the module (t_cal_dbparam); the default row limit when unset. */
    public static int getAppCustomParaInt(String key) {
        String value = CalDbParamServiceHelper.getString(key, null);
        // Unset or blank gives 10000; " 5000 " gives 5000 after trimming; any other non-integer
        // text makes Integer.parseInt throw NumberFormatException.
        return value == null || value.trim().isEmpty() ? DEFAULT_LIMIT : Integer.parseInt(value.trim());
    }
}
