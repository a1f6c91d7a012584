/*
 * Looks up the profit centers that organizations may use, through the base-data application's
 * ProfitCenterService. The single-organization method wraps its id in a one-element set, calls the
 * batch method and copies that organization's list into a set. Both methods turn missing input or
 * a failed call into an empty result instead of an exception.
 */
package kd.fi.cal.formplugin.settleparam.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

public class InvokeServiceHelper {
    private static final Log log = LogFactory.getLog(InvokeServiceHelper.class);
    private static final String BD = "bd";
    /**
     * 获取组织可用利润中心
     */
    public static Set<Long> getUsableProfitCenterByOrg(Long orgId) {
        Set<Long> ids = new HashSet<>();
        // A null or zero id skips the remote call; in every case the returned set is a new,
        // mutable HashSet.
        if (orgId == null || orgId == 0) {
            return ids;
        }
        Map<Long, List<Long>> profitCenterIds = getUsableProfitCenterByOrgs(Collections.singleton(orgId));
        if (profitCenterIds != null && profitCenterIds.containsKey(orgId)) {
            ids.addAll(profitCenterIds.get(orgId));
        } else {
            log.info("调用接口获取到的组织可用利润中心为空");
        }
        return ids;
    }

    /**
     * 批量获取组织可用利润中心
     */
    public static Map<Long, List<Long>> getUsableProfitCenterByOrgs(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            // The whole id set is passed as the single service argument, and the reply is cast
            // unchecked to a map from organization id to profit-center ids.
            return (Map) DispatchServiceHelper.invokeBizService(BD,
                BD, "ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIds});
        } catch (Exception e) {
            log.error("调用接口获取组织可用利润中心失败：", ExceptionUtils.getExceptionStackTraceMessage(e));
            return Collections.emptyMap();
        }
    }

}
