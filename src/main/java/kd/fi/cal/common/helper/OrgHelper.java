package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
     * The accounting org of the user's org: the org itself when it keeps cost accounts, else the
     * accounting org that accounts for it in an accounting system; null when there is none.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entity) {
        if (orgId == null) {
            return null;
        }
        if (QueryServiceHelper.exists("cal_bd_costaccount", new QFilter("calorg", "=", orgId).toArray())) {
            return orgId;
        }
        DynamicObject pair = QueryServiceHelper.queryOne("bd_accountingsys", "bizorgentry.bizacctorg",
                new QFilter("bizorgentry.bizorg", "=", orgId).toArray());
        return pair == null ? null : pair.getLong("bizorgentry.bizacctorg");
    }

    /**
     * The accounting org's enabled cost account (id, name, calpolicy as its id), the main one
     * first; null when it has none.
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("enable", "=", "1");
        List<DynamicObject> accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name,number,calpolicy",
                filter.toArray(), "ismainaccount desc");
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * The business units (storage orgs) that the accounting org accounts for in the accounting
     * systems; the list may be added to.
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> units = new ArrayList<>();
        for (DynamicObject pair : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg",
                new QFilter("bizorgentry.bizacctorg", "=", calOrgId).toArray())) {
            long unit = pair.getLong("bizorgentry.bizorg");
            if (unit != 0L && !units.contains(unit)) {
                units.add(unit);
            }
        }
        return units;
    }
}
