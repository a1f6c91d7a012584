// Stand-in of the platform's system parameter service: app parameters of an org, held in memory
// (set by a run or a test with setAppParameter).
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long unitId, String key) {
        return PARAMS.get(appId + "|" + orgId + "|" + key);
    }

    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        PARAMS.put(appId + "|" + orgId + "|" + key, value);
    }

    public static void clear() {
        PARAMS.clear();
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.get(param.getAppId() + "|" + param.getOrgId() + "|" + key);
    }
}
