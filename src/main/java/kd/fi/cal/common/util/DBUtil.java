/*
 * Builds the text of an SQL IN list from ids.
 */
package kd.fi.cal.common.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * SQL text helpers.
 */
public class DBUtil {

    /** The numbers of the set as an SQL list, for example "(1,2,3)"; non-numbers are refused. */
    public static String getInStringFromSet2(Set<Long> ids) {
        // Each id is turned into text and parsed back as a long, so a null element throws; an
        // empty set gives "()".
        return ids.stream().map(id -> String.valueOf(Long.parseLong(String.valueOf(id)))).collect(Collectors.joining(",", "(", ")"));
    }
}
