/*
 * Turns multi-select settings into number arrays or id lists and supplies two fixed cost record
 * filter clauses. Each call reads the settings anew through CommonSettingHelper.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Filters of cost records that follow the module's settings (cal_setting).
 */
public class CostRecordQFilterHelper {

    /** The business object numbers of a multi-select setting (ominbiztype, purbiztype, ...). */
    public static String[] getBiztype(String key) {
        // The array's order follows the set's iteration and carries no meaning; duplicates are
        // already removed.
        return CommonSettingHelper.getBizEntityNumbers(key).toArray(new String[0]);
    }

    /** The bill type ids of a multi-select setting (billtypematch). */
    public static List<Long> getMatchBilltype(String key) {
        List<Long> ids = new ArrayList<>();
        // key must name a multi-select row collection of cal_setting.
        for (DynamicObject row : CommonSettingHelper.getSettingObj().getDynamicObjectCollection(key)) {
            if (row.getDynamicObject("fbasedataid") != null) {
                // Unlike getBiztype, ids keep the row order and duplicates stay.
                ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }

    /** Records made from a business bill (they name its business object). */
    public static QFilter getBizEntityTypeQFilter() {
        return new QFilter("bizentityobject", "is not null", null);
    }

    /** Records with no voucher yet. */
    public static QFilter getNoVoucherQFilterByIsVoucher() {
        return new QFilter("isvoucher", "=", Boolean.FALSE);
    }
}
