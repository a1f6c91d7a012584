package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters that a cost account carries.
 */
public class ParamsHelper {

    /**
     * Whether the cost account keeps its costs by cost element (its field costelementbyacct).
     */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,costelementbyacct",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("costelementbyacct");
    }
}
