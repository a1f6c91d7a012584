/*
 * Builds a bill number from the entity key, the org id and a number drawn from the database id
 * generator under the key entity plus "_billno".
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Bill numbers by the entity's numbering: the entity's prefix, the org and a running number.
 */
public class BillNoHelper {

    /**
     * A new number for the bill of the entity under the org, for example "cal_costadjustbill-101-1".
     */
    public static String getBillNo(String entity, DynamicObject bill, String orgId) {
        return entity + "-" + orgId + "-" + DB.genLongId(entity + "_billno");
    }
}
