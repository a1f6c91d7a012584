/*
 * Maps cost accounts, or accounting orgs, to the dimension names of their dividing basis; both
 * public methods pass a filter and key column to divideDims, which groups cost account rows by
 * that key.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions a bill must fill: a cost account's dividing basis (cal_bd_dividebasis.dividebasis,
 * a comma list such as ",warehouse,location,").
 */
public class MustInputDimHelper {

    /** The dividing basis dimensions of each cost account. */
    public static Map<Long, Set<String>> getAccountDivideDims(Set<Long> accountIds) {
        return divideDims(new QFilter("id", "in", accountIds), "id");
    }

    /**
     * The dimensions each accounting org allocates its differences by: those of the dividing
     * bases of its cost accounts.
     */
    public static Map<Long, Set<String>> getOrgAndDiffDims(Set<Long> orgIds) {
        return divideDims(new QFilter("calorg", "in", orgIds), "calorg");
    }

    private static Map<Long, Set<String>> divideDims(QFilter filter, String key) {
        Map<Long, Set<String>> dims = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", key + ",dividebasis.dividebasis as dims", filter.toArray())) {
            // The set is created before the text is read, so a key whose basis is null still maps
            // to an empty set.
            Set<String> set = dims.computeIfAbsent(row.getLong(key), k -> new HashSet<>(16));
            String text = row.getString("dims");
            // Splitting ",warehouse,location," gives "", "warehouse" and "location"; blank pieces
            // are skipped and the rest trimmed, and the set drops a dimension repeated across one
            // org's accounts.
            for (String dim : text == null ? new String[0] : text.split(",")) {
                if (!dim.trim().isEmpty()) {
                    set.add(dim.trim());
                }
            }
        }
        return dims;
    }
}
