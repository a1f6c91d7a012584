/*
 * Reads and writes settings rows for each key. The typed getters all go through getKeyOrgValueMap
 * and pick its org-0 entry, while setValue replaces that entry.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the module's parameters from t_cal_dbparam: one row per key and org (forgid 0 for all
 * orgs).
 */
public class CalDbParamServiceHelper {

    /**
     * The value of the key for all orgs; false when it is not set.
     */
    public static Boolean getBoolean(String key) {
        // Only the row with forgid 0 counts; Boolean.valueOf gives true only for "true" in any
        // letter case, so null or "1" give false.
        String value = getKeyOrgValueMap(key).get("0");
        return Boolean.valueOf(value);
    }

    /**
     * The value of the key for all orgs; the default when it is not set.
     */
    public static String getString(String key, String defaultValue) {
        String value = getKeyOrgValueMap(key).get("0");
        return value != null ? value : defaultValue;
    }

    /**
     * The value of the key for all orgs as a number; 0 when it is not set.
     */
    public static int getInteger(String key) {
        String value = getKeyOrgValueMap(key).get("0");
        // Surrounding spaces are trimmed, and a blank value gives 0 as an unset one does; a
        // non-numeric value throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Sets the key's value for all orgs.
     */
    public static void setValue(String key, String value) {
        // Deleting first keeps at most one all-org row per key, so the "0" entry that the getters
        // read is this value.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ? and forgid = 0", new Object[] {key});
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (?, ?, ?, 0)",
                new Object[] {DB.genLongId("t_cal_dbparam"), key, value});
    }

    /**
     * The values of the key by org id, for example {"0":"true","101":"false"}; empty when the key
     * is not set.
     */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        Map<String, String> values = new HashMap<>(16);
        DataSet ds = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), DBRoute.of("cal"),
                "select forgid, fvalue from t_cal_dbparam where fkey = ?", new Object[] {key});
        while (ds.hasNext()) {
            Row row = ds.next();
            // forgid 0 becomes the key "0"; if two rows share an org, the one read last wins.
            values.put(String.valueOf(row.getLong("forgid")), row.getString("fvalue"));
        }
        ds.close();
        return values;
    }
}
