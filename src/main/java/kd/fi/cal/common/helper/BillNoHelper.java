package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * Bill numbers: the entity's number prefix (its name in capitals), the date and a running number.
 */
public class BillNoHelper {

    public static String getBillNo(String entity, kd.bos.dataentity.entity.DynamicObject bill, String orgId) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase();
        return prefix + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + DB.genLongId(entity);
    }
}
