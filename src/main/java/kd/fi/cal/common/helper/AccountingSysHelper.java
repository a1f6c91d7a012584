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
            QFilter filter = new QFilter("id", "=", calSysId);
            filter.and("bizorgentry.bizacctorg", "in", calOrgs);
            Set<Long> units = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg", filter.toArray())) {
                units.add(row.getLong("bizorgentry.bizorg"));
            }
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
        QFilter filter = new QFilter("id", "=", calSysId);
        filter.and("bizorgentry.bizacctorg", "in", orgIds);
        Set<Long> calOrgs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg", filter.toArray())) {
            calOrgs.add(row.getLong("bizorgentry.bizacctorg"));
        }
        return calOrgs;
    }
}
