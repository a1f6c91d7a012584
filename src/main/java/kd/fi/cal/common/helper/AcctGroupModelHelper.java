/*
 * Reads the two group accounting model switches from the module's database parameters on every
 * call. Each flag is read on its own, so both can be true.
 */
package kd.fi.cal.common.helper;

/**
 * Which group accounting model the module runs: module parameters acctgroup_newmodel (the
 * account group records) and acctgroup_bizmodel (the business bill group records).
 */
public class AcctGroupModelHelper {

    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean("acctgroup_newmodel");
    }

    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean("acctgroup_bizmodel");
    }
}
