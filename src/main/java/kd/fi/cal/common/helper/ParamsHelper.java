package kd.fi.cal.common.helper;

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
        return account != null && account.getBoolean("costelementbyacct");
    }
}
