/*
 * Reads the module's single settings record and turns its fields into arrays and sets for other
 * helpers. Every getter reloads the record through getSettingObj, so values are read fresh on each
 * call and nothing is cached.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonSettingHelper {
    // 存货核算设置的唯一记录
    private static final long SETTING_ID = 683799445774680063L;

    /**
     * The module's settings record (cal_setting); an empty one while none is saved.
     */
    public static DynamicObject getSettingObj() {
        // A missing record yields a new unsaved object, so the getters see null or empty fields
        // instead of failing.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(SETTING_ID, "cal_setting");
        return setting != null ? setting : BusinessDataServiceHelper.newDynamicObject("cal_setting");
    }

    /**
     * The calculation dimensions of the settings (caldimensioncols, the field the settings form
     * edits): field names joined by commas.
     */
    public static String getCalDimensionStr() {
        String dimensions = getSettingObj().getString("caldimensioncols");
        // Null becomes an empty string, so callers can split the result without a check.
        return dimensions == null ? "" : dimensions;
    }

    /**
     * The entity numbers that a multi-select business object field of the settings holds (for
     * example purbiztype): each row's fbasedataid number. The set may be added to.
     */
    public static Set<String> getBizEntityNumbers(String key) {
        Set<String> numbers = new HashSet<>(16);
        // key must name a row collection of cal_setting whose rows hold fbasedataid.
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(key)) {
            DynamicObject bizObject = row.getDynamicObject("fbasedataid");
            // Rows whose referenced object is missing are skipped, and duplicate numbers collapse
            // in the set.
            if (bizObject != null) {
                numbers.add(bizObject.getString("number"));
            }
        }
        return numbers;
    }

    /** The fields offered in the in-cost calculation's filter (calculateincostfilter). */
    public static String[] getCalculateInCostFilter() {
        // This getter and the two below each return a new array, which is empty when the setting
        // is unset.
        return split(getSettingObj().getString("calculateincostfilter"));
    }

    /** The fields offered in the abnormal cost review's filter (expcostfilter). */
    public static String[] getExpCostFilter() {
        return split(getSettingObj().getString("expcostfilter"));
    }

    /** The extra columns that the summary may group by (calgroupcols). */
    public static String[] getGroupCol() {
        return split(getSettingObj().getString("calgroupcols"));
    }

    /**
     * The extended fields that the settings name (exfields, comma-separated) to be carried from a
     * cost record or balance to the bills made from it. The set may be changed.
     */
    public static Set<String> getExFieldSet() {
        Set<String> fields = new HashSet<>(16);
        String names = getSettingObj().getString("exfields");
        // Null yields no fields; each comma-separated piece is trimmed and blanks are dropped, so
        // "a, ,b" gives {a, b}.
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (!name.trim().isEmpty()) {
                fields.add(name.trim());
            }
        }
        return fields;
    }

    /**
     * Copies the extended fields that both the target's and the source's types hold from the
     * source row to the target row.
     */
    public static void setExFieldValue(Set<String> fields, MainEntityType targetType, MainEntityType sourceType,
            DynamicObject target, DynamicObject source) {
        for (String field : fields) {
            // A field missing from either type is skipped, so mismatched types copy nothing
            // instead of failing.
            if (targetType.findProperty(field) != null && sourceType.findProperty(field) != null) {
                target.set(field, source.get(field));
            }
        }
    }

    /**
     * The business objects that data checks may check (the settings' checkobject rows), by
     * entity number.
     */
    public static Set<String> getCheckObject() {
        // Uses the same row-to-number rule as getBizEntityNumbers, so a row without an object is
        // skipped.
        return getBizEntityNumbers("checkobject");
    }

    /**
     * Example: " a, b ,,c" gives ["a", "b", "c"]; null or blank gives an empty array, never null.
     */
    private static String[] split(String cols) {
        return cols == null || cols.trim().isEmpty() ? new String[0]
                : Arrays.stream(cols.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** The business types whose records do not update balances (notupdbalbiztype). */
    public static Set<Object> getNotUpdBalBizType() {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection("notupdbalbiztype")) {
            // Collects primary key values rather than numbers, unlike getBizEntityNumbers.
            if (row.getDynamicObject("fbasedataid") != null) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return ids;
    }
}
