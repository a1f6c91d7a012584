package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which balance model the module keeps: the new one (cal_bal) or the old one (cal_balance).
 */
public class CalBalanceModelHelper {

    /**
     * Whether the balances are kept in the new model (cal_bal).
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE_MODEL);
    }
}
