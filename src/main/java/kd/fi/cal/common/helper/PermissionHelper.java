/*
 * Answers org-level permission questions for the cal app by asking the permission service which
 * orgs a user holds an item on; both checks use getUserPermOrgs and read its null result as
 * permission everywhere.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

    /**
     * Whether the user holds the permission item of the form on the org.
     */
    public static boolean orgPermVerify(Long userId, String formId, String permItemId, Long orgId) {
        List<Long> orgs = getUserPermOrgs(userId, formId, permItemId);
        return orgs == null || orgs.contains(orgId);
    }

    /**
     * Whether the user holds the permission item of the form on some org.
     */
    public static boolean ishasPerm(Long userId, String formId, String permItemId) {
        List<Long> orgs = getUserPermOrgs(userId, formId, permItemId);
        return orgs == null || !orgs.isEmpty();
    }

    /**
     * The orgs on which the user holds the permission item of the form; null when the user holds
     * it on all orgs.
     */
    public static List<Long> getUserPermOrgs(Long userId, String formId, String permItemId) {
        // The app id is looked up from the app metadata cache by the app number cal on every call.
        String appId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId);
        // All-org permission becomes null, which the checks read as true; an empty list means no
        // org at all.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
