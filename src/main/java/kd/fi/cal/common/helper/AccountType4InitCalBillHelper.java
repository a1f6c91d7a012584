/*
 * Picks a calc range for a row from a cost account's ranges by comparing each range's entry rows,
 * field by field, with the row's divide basis values; the account's default range is the fallback.
 * Ranges are loaded on every call, with the basis fields added to the fixed ones. basisOf supplies
 * the field names from the account's divide basis record.
 */
package kd.fi.cal.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CalRangeInfo;

/**
 * The calc ranges of a cost account (cal_bd_calrange: costaccount, isdefault, accounttype,
 * caldimension; entry rows holding the values of the divide basis fields that fall in the
 * range).
 */
public class AccountType4InitCalBillHelper {
    /** The range fields read from a loaded cal_bd_calrange. */
    private static final String RANGE_FIELDS = "id,isdefault,accounttype,caldimension";

    /**
     * The account's default calc range, else its first; null when it has none.
     */
    public static DynamicObject getDefaultCalRange(long costAccountId) {
        DynamicObject[] ranges = BusinessDataServiceHelper.load("cal_bd_calrange", RANGE_FIELDS,
                new QFilter("costaccount", "=", costAccountId).toArray());
        for (DynamicObject range : ranges) {
            // The first range marked default wins; without one, the first range loaded is used,
            // and the load gives no order.
            if (range.getBoolean("isdefault")) {
                return range;
            }
        }
        return ranges.length == 0 ? null : ranges[0];
    }

    /**
     * The range whose entry holds a row that the values agree with (a field the row leaves empty
     * agrees with any value), else the default range.
     *
     * @param divBasisMap the row's value of each divide basis field, and "dividebasisStr"
     */
    public static CalRangeInfo getCalRangeInfo(DynamicObject costAccount, Map<String, Object> divBasisMap, DynamicObject material) {
        // An absent key gives the text "null", so the field list then becomes that single name.
        String[] fields = String.valueOf(divBasisMap.get("dividebasisStr")).split(",");
        DynamicObject found = null;
        // Each basis field is loaded as entry.<field>. For example, the basis "warehouse,owner"
        // gives "id,isdefault,accounttype,caldimension,entry.warehouse,entry.owner".
        StringBuilder props = new StringBuilder(RANGE_FIELDS);
        for (String field : fields) {
            props.append(",entry.").append(field.trim());
        }
        for (DynamicObject range : BusinessDataServiceHelper.load("cal_bd_calrange", props.toString(),
                new QFilter("costaccount", "=", costAccount.getPkValue()).toArray())) {
            for (DynamicObject row : range.getDynamicObjectCollection("entry")) {
                // The found == null check keeps the first agreeing entry in load order; later
                // entries are still visited but cannot replace it.
                if (found == null && agrees(row, fields, divBasisMap, material)) {
                    found = range;
                }
            }
        }
        // The default lookup can still yield null when the account has no range at all, which
        // gives an info of three nulls.
        if (found == null) {
            found = getDefaultCalRange(costAccount.getLong("id"));
        }
        return found == null ? new CalRangeInfo(null, null, null)
                : new CalRangeInfo(found, found.getDynamicObject("caldimension"), found.getString("accounttype"));
    }

    private static boolean agrees(DynamicObject row, String[] fields, Map<String, Object> values, DynamicObject material) {
        for (String field : fields) {
            Object kept = pk(row.get(field.trim()));
            // For the material field, the material passed in overrides the map's value whenever it
            // is not null.
            Object value = pk("material".equals(field.trim()) && material != null ? material : values.get(field.trim()));
            // A stored value that is null or "0" agrees with anything. Otherwise both sides are
            // compared as strings, so a Long 5 and the string "5" agree, while 5 and 6 reject the
            // entry.
            if (kept != null && !"0".equals(String.valueOf(kept)) && !String.valueOf(kept).equals(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    private static Object pk(Object value) {
        // References are compared by their primary key, and plain values as they are.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    static List<String> basisOf(DynamicObject costAccount) {
        // With no account or no divide basis set, the list is empty.
        DynamicObject basis = costAccount == null ? null : costAccount.getDynamicObject("dividebasis");
        String text = basis == null ? null : BusinessDataServiceHelper.loadSingle(basis.getPkValue(), "cal_bd_dividebasis")
                .getString("dividebasis");
        // Pieces of the dividebasis text are not trimmed here; callers trim each name before use.
        return text == null ? List.of() : List.of(text.split(","));
    }
}
