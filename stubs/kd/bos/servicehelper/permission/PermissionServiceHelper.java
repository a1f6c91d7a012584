// Stand-in of the platform's permission service. Plain default: the current user may act on the
// orgs (bos_org) that the store holds.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** 1 when the user may act on the org: here, when the store holds the org; 0 otherwise. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        return QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId).toArray()) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** 1 when the user holds the permission item on the org: the plain default grants it. */
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entity, String permItem) {
        return 1;
    }

    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return true;
    }
}
