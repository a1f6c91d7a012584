/*
 * Reads supply chain and finance settings: whether every linkage switch is on, each org's estimate
 * booking mode, and whether the modes' history check has run. queryEstimateBookMode feeds
 * checkUniformMode, which reduces the map to one shared mode or null.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * The supply chain / finance parameters: the linkage switches between the systems
 * (sbs_intersystemcallconf: number, enable) and each org's estimate booking mode
 * (bd_scmbizfin_param: org, estimatebookmode A/B/C).
 */
public class ScmBizFinanceParamHelper {

    /**
     * Whether linkage switches are set and all of them are on.
     */
    public static boolean isAllLinkageParamEnabled() {
        boolean any = false;
        // All configuration rows are read with no filter; the first disabled one ends the check
        // with false.
        for (DynamicObject conf : QueryServiceHelper.query("sbs_intersystemcallconf", "enable", null)) {
            if (!conf.getBoolean("enable")) {
                return false;
            }
            any = true;
        }
        // any stays false when there are no rows, so an empty configuration counts as not enabled.
        return any;
    }

    /**
     * The estimate booking mode of each given org that has one; the map may be added to.
     */
    public static Map<Long, String> queryEstimateBookMode(Set<Long> orgIds) {
        Map<Long, String> modes = new HashMap<>(16);
        QFilter filter = new QFilter("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_scmbizfin_param", "org,estimatebookmode", filter.toArray())) {
            String mode = row.getString("estimatebookmode");
            // A blank mode is skipped, so that org is absent from the map just like one without a
            // parameter row.
            if (mode != null && !mode.trim().isEmpty()) {
                modes.put(row.getLong("org"), mode);
            }
        }
        return modes;
    }

    /**
     * The one mode all the orgs share; null when they differ or there is none.
     */
    public static String checkUniformMode(Map<Long, String> modes) {
        Set<String> distinct = new HashSet<>(modes.values());
        // Modes A, A and B give two distinct values and so null; an empty map gives none, also
        // null.
        return distinct.size() == 1 ? distinct.iterator().next() : null;
    }

    /**
     * Whether the history check of the modes has run.
     */
    public static boolean isUpgraded() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SCMBIZFIN_UPGRADED);
    }
}
