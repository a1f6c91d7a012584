/*
 * Resolves accounting org relations: whether an org is a leaf of an accounting system, which org a
 * user starts a form in, which business units an org accounts for, and its main cost account. The
 * methods query through AccountingSysHelper, PermissionHelper and the data services and share no
 * state.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    /**
     * Whether the accounting org is a leaf of the accounting system: none of the business units it
     * accounts for, other than itself, is an accounting org of the system.
     */
    public static Boolean isOrgLeafNode(long calOrgId, long calSysId) {
        Set<Long> units = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calOrgId, calSysId, false);
        // The org is among its own units, so it is removed first; otherwise it could find itself
        // as an accounting org and never be a leaf.
        units.remove(calOrgId);
        return AccountingSysHelper.getCalOrgs(calSysId, units).isEmpty();
    }

    /**
     * The accounting org to start a form of the user with: the login org when the user holds the
     * form's permission on it (or on all orgs), else the first org the user holds it on; null
     * when there is none.
     */
    public static Long getCalOrgByUserOrg(long userId, long orgId, String formId) {
        List<Long> orgs = PermissionHelper.getUserPermOrgs(userId, formId, "47150e89000000ac");
        // A null list means permission on all orgs, so the login org is kept as is.
        if (orgs == null || orgs.contains(orgId)) {
            return orgId;
        }
        // The first org follows the order in which the permission service returns them.
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * The business units that the accounting org accounts for in any accounting system.
     */
    public static List<Long> getStorageOrgUnitByCalOrg(long calOrgId) {
        // The LinkedHashSet drops a unit listed under several accounting systems while keeping
        // first-seen order.
        Set<Long> units = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg",
                new QFilter("bizorgentry.bizacctorg", "=", calOrgId).toArray())) {
            units.add(row.getLong("bizorgentry.bizorg"));
        }
        return new ArrayList<>(units);
    }

    /**
     * The cost account of the accounting org: its enabled, audited main account; null when it
     * has none.
     */
    public static DynamicObject getCostAccountByCalOrg(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("ismainaccount", "=", true);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        return BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "id,calpolicy", filter.toArray());
    }
}
