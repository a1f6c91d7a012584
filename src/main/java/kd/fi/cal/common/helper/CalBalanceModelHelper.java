package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which balance model the module keeps: the new one (cal_bal) or the old one (cal_balance).
 */
public class CalBalanceModelHelper {

    /**
     * Whether the new balance model is on (parameter cal_new_balance); false when it is not set.
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_NEW_BALANCE);
    }
}
