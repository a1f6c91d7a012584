/*
 * Chooses the balance entity and its quantity and cost field names from one database parameter,
 * read on every call. It also builds the list of dimension fields a balance row is kept by, from
 * fixed fields plus those ticked in the common settings.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which balance model the module keeps: the new one (cal_bal) or the old one (cal_balance).
 */
public class CalBalanceModelHelper {
    /**
     * These fixed dimensions always come first, in this order.
     */
    private static final String BASE_DIMS = "costaccount,calorg,owner,storageorgunit,warehouse,location,material";

    /**
     * Whether the balances are kept in the new model (cal_bal).
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE_MODEL);
    }

    /** The balance entity of the model in use. */
    public static String balanceEntity() {
        return isNewBalance() ? "cal_bal" : "cal_balance";
    }

    /** The balance's period-end quantity field in the model in use. */
    public static String qtyField() {
        return isNewBalance() ? "baseqty_bal" : "periodendqty";
    }

    /** The balance's period-end cost field in the model in use. */
    public static String costField() {
        return isNewBalance() ? "actualcost_bal" : "periodendactualcost";
    }

    /**
     * The dimensions a balance row is kept by: the fixed ones, then the accounting dimensions the
     * settings tick (caldimensioncols); with ids, each as "field.id".
     */
    public static String getDimFields(boolean withId) {
        // A LinkedHashSet keeps the fixed fields first and drops a ticked field that is already
        // fixed or repeated.
        Set<String> dims = new LinkedHashSet<>(Arrays.asList(BASE_DIMS.split(",")));
        String ticked = CommonSettingHelper.getSettingObj().getString("caldimensioncols");
        // When no columns are ticked, nothing is added; blank pieces are skipped and the others
        // are trimmed.
        for (String dim : ticked == null ? new String[0] : ticked.split(",")) {
            if (!dim.trim().isEmpty()) {
                dims.add(dim.trim());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String dim : dims) {
            // For example, with "lot, project" ticked and withId true, the result is
            // "costaccount.id,calorg.id,owner.id,storageorgunit.id,warehouse.id,location.id,material.id,lot.id,project.id".
            sb.append(sb.length() > 0 ? "," : "").append(dim).append(withId ? ".id" : "");
        }
        return sb.toString();
    }
}
