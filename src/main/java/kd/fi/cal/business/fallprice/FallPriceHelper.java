/*
 * Parses the comma-delimited multiple-choice values of a fall-price setting into ordered sets or
 * lists. It also tests a material group long number against a group, matching either exactly or by
 * the group's number followed by the level separator.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the dimensions of a fall-price setting (cal_fallprice_setting): its multiple-choice
 * fields hold the chosen values between commas (",warehouse,owner,").
 */
public class FallPriceHelper {
    // 物料分组长编码的分隔符
    private static final String MAT_GROUP_DLM = ".";

    /**
     * The setting's dimensions (setdimension), without the "x" item and the group dimensions
     * (material group, warehouse group), which the provision way decides; a list that may be
     * added to.
     */
    public static List<String> getSetDimStrsWithoutGroup(DynamicObject setting) {
        List<String> dims = new ArrayList<>();
        for (String dim : getDropdownList(setting.getString("setdimension"))) {
            // Example: ",x,warehouse,owner,warehousegroup," gives [warehouse, owner]; any value
            // ending in group is dropped.
            if (!"x".equals(dim) && !dim.endsWith("group")) {
                dims.add(dim);
            }
        }
        return dims;
    }

    /** The chosen values of a multiple-choice value, in order; a set that may be added to. */
    public static Set<String> getDropdownList(String mulCombo) {
        Set<String> values = new LinkedHashSet<>();
        if (mulCombo != null) {
            for (String value : mulCombo.split(",")) {
                // Pieces are trimmed and empty ones skipped, so the leading and trailing commas
                // add nothing; a repeated value is kept once, and a null value gives an empty set.
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    /** The chosen values of a multiple-choice value joined by commas ("warehouse,owner"). */
    public static String getDropdownListStr(String mulCombo) {
        // A null or blank value gives an empty string.
        return String.join(",", getDropdownList(mulCombo));
    }

    /**
     * Whether a material group's long number is the group's own or one below it ("01.02" lies below
     * "01", "010" does not).
     */
    public static boolean isGroupOrBelow(String longNumber, String groupLongNumber) {
        // Appending the separator to the group's number keeps a sibling with a longer code from
        // matching as if it were a child.
        return longNumber.equals(groupLongNumber) || longNumber.startsWith(groupLongNumber + MAT_GROUP_DLM);
    }

    /** The separator of the levels of a material group's long number. */
    public static String getMatGroupDLM() {
        return MAT_GROUP_DLM;
    }
}
