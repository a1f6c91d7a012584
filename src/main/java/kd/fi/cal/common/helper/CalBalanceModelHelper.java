package kd.fi.cal.common.helper;

/**
 * Whether the module keeps its balances in the new balance model (module parameter newbalance):
 * balances are then updated by balance operations instead of directly.
 */
public class CalBalanceModelHelper {

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean("newbalance");
    }
}
