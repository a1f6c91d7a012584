package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters that the module reads for its forms and cost accounts.
 */
public class ParamsHelper {
    /** The row limit of a query form when the module's parameters do not set one. */
    private static final int DEFAULT_LIMIT = 10000;

    /** A numeric parameter of the module (t_cal_dbparam); the default row limit when unset. */
    public static int getAppCustomParaInt(String key) {
        String value = CalDbParamServiceHelper.getString(key, null);
        return value == null || value.trim().isEmpty() ? DEFAULT_LIMIT : Integer.parseInt(value.trim());
    }

    /** Whether the cost account's policy costs by cost element (calpolicy.calbycostelement). */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        return row != null && row.getBoolean("calpolicy.calbycostelement");
    }
}
