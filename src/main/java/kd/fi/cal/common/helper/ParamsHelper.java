package kd.fi.cal.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The module's app parameters of an org.
 */
public class ParamsHelper {
    // 存货核算应用
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    /**
     * The org's app parameter of the key; null when it is not set.
     */
    public static Object getAppParam(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(CAL_APP_ID, "10", orgId, 0L, key);
    }
}
