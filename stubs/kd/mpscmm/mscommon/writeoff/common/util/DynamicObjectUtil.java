// Stand-in of the write-off common application's data object utilities.
package kd.mpscmm.mscommon.writeoff.common.util;

public class DynamicObjectUtil {
    /** The last part of a dotted key: "entry.owner" gives "owner"; null or empty stays as it is. */
    public static String getLastKey(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        return key.substring(key.lastIndexOf('.') + 1);
    }
}
