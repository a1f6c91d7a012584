/*
 * Tells whether a compare type id is one of the module's own three period compares. Matching is
 * exact and case-sensitive, and null gives false.
 */
package kd.fi.cal.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The custom period compare types that the module adds to date columns of its lists (this, last
 * and next period).
 */
public class CalPeriodCustomCompareConst {
    private static final Set<String> CUSTOM_COMPARE_IDS = new HashSet<>(Arrays.asList("cal_thisperiod", "cal_lastperiod", "cal_nextperiod"));

    public static boolean isCustomCompare(String compareTypeId) {
        return CUSTOM_COMPARE_IDS.contains(compareTypeId);
    }
}
