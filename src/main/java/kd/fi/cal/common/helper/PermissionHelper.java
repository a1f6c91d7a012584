package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

    /**
     * The orgs on which the user holds the permission item of the form; null when the user holds
     * it on all orgs.
     */
    public static List<Long> getUserPermOrgs(Long userId, String formId, String permItemId) {
        String appId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
