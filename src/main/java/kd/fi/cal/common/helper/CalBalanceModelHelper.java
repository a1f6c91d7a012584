package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which balance model the module keeps (the new cal_bal or the old cal_balance) and the
 * dimensions that a balance row is kept by.
 */
public class CalBalanceModelHelper {
    private static final String BASE_DIMS = "costaccount,calorg,owner,storageorgunit,warehouse,location,material";

    /** The new balance model (cal_bal) is on when the module parameter says so. */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE_MODEL);
    }

    /**
     * The balance dimensions: the fixed ones, then the accounting dimensions the settings tick
     * (caldimensioncols); with ids, each as "field.id".
     */
    public static String getDimFields(boolean withId) {
        Set<String> dims = new LinkedHashSet<>();
        for (String dim : BASE_DIMS.split(",")) {
            dims.add(dim);
        }
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        String ticked = setting.getString("caldimensioncols");
        for (String dim : ticked == null ? new String[0] : ticked.split(",")) {
            if (!dim.trim().isEmpty()) {
                dims.add(dim.trim());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String dim : dims) {
            sb.append(sb.length() > 0 ? "," : "").append(dim).append(withId ? ".id" : "");
        }
        return sb.toString();
    }
}
