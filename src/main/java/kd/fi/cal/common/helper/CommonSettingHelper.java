package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Arrays;
import kd.bos.entity.MainEntityType;

public class CommonSettingHelper {
    // 存货核算设置的唯一记录
    private static final long SETTING_ID = 683799445774680063L;

    /**
     * The module's settings record (cal_setting); an empty one while none is saved.
     */
    public static DynamicObject getSettingObj() {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(SETTING_ID, "cal_setting");
        return setting != null ? setting : BusinessDataServiceHelper.newDynamicObject("cal_setting");
    }

    /**
     * The entity numbers that a multi-select business object field of the settings holds (for
     * example purbiztype): each row's fbasedataid number. The set may be added to.
     */
    public static Set<String> getBizEntityNumbers(String key) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(key)) {
            DynamicObject bizObject = row.getDynamicObject("fbasedataid");
            if (bizObject != null) {
                numbers.add(bizObject.getString("number"));
            }
        }
        return numbers;
    }

    /** The fields offered in the in-cost calculation's filter (calculateincostfilter). */
    public static String[] getCalculateInCostFilter() {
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

    /** The calculation dimension columns, comma-separated (caldimensioncols). */
    public static String getCalDimensionStr() {
        String cols = getSettingObj().getString("caldimensioncols");
        return cols == null ? "" : cols;
    }

    /** The extension fields that cost records hand on to the bills made from them (exfields); a new set. */
    public static Set<String> getExFieldSet() {
        return new HashSet<>(Arrays.asList(split(getSettingObj().getString("exfields"))));
    }

    /** The business types whose records do not update balances (notupdbalbiztype). */
    public static Set<Object> getNotUpdBalBizType() {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection("notupdbalbiztype")) {
            if (row.getDynamicObject("fbasedataid") != null) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return ids;
    }

    /** Copies each extension field that both types hold from the source row to the target row. */
    public static void setExFieldValue(Set<String> exFields, MainEntityType targetType, MainEntityType sourceType,
            DynamicObject target, DynamicObject source) {
        for (String field : exFields) {
            if (targetType.findProperty(field) != null && sourceType.findProperty(field) != null && source.containsProperty(field)) {
                target.set(field, source.get(field));
            }
        }
    }

    private static String[] split(String cols) {
        return cols == null || cols.trim().isEmpty() ? new String[0]
                : Arrays.stream(cols.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
