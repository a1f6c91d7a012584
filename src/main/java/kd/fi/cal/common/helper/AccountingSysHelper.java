package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An accounting system (bd_accountingsys) pairs in its bizorgentry each accounting org
 * (bizacctorg) with a business unit it accounts for (bizorg), one row a pair.
 */
public class AccountingSysHelper {

    /**
     * The business units that the accounting org accounts for in the system; with
     * includeSubCalOrgs, also those of the accounting orgs below it.
     */
    public static Set<Long> getOwnerIdsByCalOrgAndCalSys(long calOrgId, long calSysId, boolean includeSubCalOrgs) {
        Set<Long> owners = new HashSet<>(16);
        Set<Long> calOrgs = new HashSet<>(16);
        calOrgs.add(calOrgId);
        while (!calOrgs.isEmpty()) {
            Set<Long> units = getPairs(calSysId, calOrgs, "bizorgentry.bizorg");
            units.removeAll(owners);
            owners.addAll(units);
            calOrgs = includeSubCalOrgs ? getCalOrgs(calSysId, units) : new HashSet<>();
        }
        return owners;
    }

    /**
     * The given orgs that are accounting orgs of the system.
     */
    static Set<Long> getCalOrgs(long calSysId, Set<Long> orgIds) {
        return getPairs(calSysId, orgIds, "bizorgentry.bizacctorg");
    }

    /**
     * A field of the system's pairs whose accounting org is one of the given orgs.
     */
    private static Set<Long> getPairs(long calSysId, Set<Long> calOrgIds, String field) {
        QFilter filter = new QFilter("id", "=", calSysId);
        filter.and("bizorgentry.bizacctorg", "in", calOrgIds);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", field, filter.toArray())) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * The owners of a cost account: the business units of its owner rows (orgentry.org).
     */
    public static Long[] getOwners(Long costAccountId) {
        Set<Long> owners = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "orgentry.org",
                new QFilter("id", "=", costAccountId).toArray())) {
            if (row.getLong("orgentry.org") != 0L) {
                owners.add(row.getLong("orgentry.org"));
            }
        }
        return owners.toArray(new Long[0]);
    }
}
