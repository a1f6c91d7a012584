package kd.fi.cal.common.helper;

import java.util.Set;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    /**
     * Whether the accounting org is a leaf of the accounting system: none of the business units it
     * accounts for, other than itself, is an accounting org of the system.
     */
    public static Boolean isOrgLeafNode(long calOrgId, long calSysId) {
        Set<Long> units = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calOrgId, calSysId, false);
        units.remove(calOrgId);
        return AccountingSysHelper.getCalOrgs(calSysId, units).isEmpty();
    }

    /**
     * The accounting org that the user works in from the given org: the org itself when it is an
     * accounting org of some accounting system, else the accounting org that accounts for it;
     * null when there is none.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String formId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        if (QueryServiceHelper.exists("bd_accountingsys", new QFilter("bizorgentry.bizacctorg", "=", orgId).toArray())) {
            return orgId;
        }
        DynamicObject pair = QueryServiceHelper.queryOne("bd_accountingsys", "bizorgentry.bizacctorg",
                new QFilter("bizorgentry.bizorg", "=", orgId).toArray());
        return pair == null ? null : pair.getLong("bizorgentry.bizacctorg");
    }

    /** The business units (storage orgs) that the accounting org accounts for, in any system. */
    public static List<Long> getStorageOrgUnitByCalOrg(long calOrgId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("bizorgentry.bizacctorg", "=", calOrgId);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg,bizorgentry.bizorg", filter.toArray())) {
            if (row.getLong("bizorgentry.bizacctorg") == calOrgId && !ids.contains(row.getLong("bizorgentry.bizorg"))) {
                ids.add(row.getLong("bizorgentry.bizorg"));
            }
        }
        return ids;
    }
}
