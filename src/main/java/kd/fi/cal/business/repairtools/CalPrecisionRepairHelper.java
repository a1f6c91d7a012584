/*
 * Loads each whole bill the filter selects and takes the precision of the head's currency. It then
 * walks the head and every entry collection recursively with round, and saves a bill only when
 * some value actually changed.
 */
package kd.fi.cal.business.repairtools;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Repairs amounts kept with more decimals than the bill's currency allows: every cost or amount
 * field (a name ending in "cost" or "amount") of the head and the entry rows is rounded half up
 * to the currency's amount precision (currency.amtprecision; 2 without a currency).
 */
public class CalPrecisionRepairHelper {
    public void repairPrecisionByFilter(String entity, QFilter filter) {
        for (DynamicObject bill : CommonUtils.loadWhole(entity, filter.toArray())) {
            DynamicObject currency = bill.getDynamicObject("currency");
            // One scale, taken from the head's currency, applies to the head and all of its entry
            // rows.
            int scale = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
            if (round(bill, scale)) {
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
        }
    }

    private static boolean round(DynamicObject obj, int scale) {
        boolean changed = false;
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            // Entry collections are recursed into, so sub-entries of entries are rounded as well.
            if (p.getEntryType() != null) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    changed |= round(row, scale);
                }
            } else if (v instanceof BigDecimal && (p.getName().endsWith("cost") || p.getName().endsWith("amount"))
                    && ((BigDecimal) v).scale() > scale) {
                BigDecimal rounded = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP);
                // A value whose extra digits are zeros, such as 1.2300 at scale 2, rounds to an
                // equal 1.23 and counts as unchanged; 1.235 becomes 1.24 and is set.
                if (rounded.compareTo((BigDecimal) v) != 0) {
                    obj.set(p.getName(), rounded);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
