// Stand-in of the platform's application parameters: values by application, org and key, kept in memory; a run or
// a test sets them as an administrator would.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> VALUES = new HashMap<>();

    public static synchronized Object getAppParameter(String appId, String viewType, Long orgId, Long unitId, String key) {
        return VALUES.get(appId + "|" + orgId + "|" + key);
    }

    public static synchronized void setAppParameter(String appId, Long orgId, String key, Object value) {
        VALUES.put(appId + "|" + orgId + "|" + key, value);
    }
}
