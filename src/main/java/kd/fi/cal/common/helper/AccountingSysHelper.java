/*
 * Answers questions about accounting systems and cost accounts with direct queries and no caching.
 * It can find which business units an accounting org covers, walking down through units that are
 * themselves accounting orgs. It can also find which orgs keep books, a cost account's owners, and
 * the latest current-period start among an owner's cost accounts.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        // The walk is breadth-first. Given pairs 1→1, 1→2 and 2→3, round one adds {1,2}. Round two
        // queries orgs {1,2} and adds only the new unit 3. Since 3 accounts for nothing, the next
        // org set is empty and the loop ends.
        while (!calOrgs.isEmpty()) {
            Set<Long> units = getPairs(calSysId, calOrgs, "bizorgentry.bizorg");
            // Dropping units already seen ends cycles, because each further round needs at least
            // one new unit to produce a next set of orgs.
            units.removeAll(owners);
            owners.addAll(units);
            // Without includeSubCalOrgs the loop always runs once.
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
        // Pairs are matched within the one system only, so a pair of the same orgs in another
        // system is not counted.
        filter.and("bizorgentry.bizacctorg", "in", calOrgIds);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", field, filter.toArray())) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * The pairs of the enabled systems, one row each: id (the system), calorgid (the accounting
     * org), ownerid (the unit); only of the given accounting orgs and owners where given (null: all).
     */
    public static DynamicObjectCollection getAccountingSysColls(Collection<Long> calOrgIds, Collection<Long> ownerIds) {
        // enable is compared with the string "1".
        QFilter filter = new QFilter("enable", "=", "1");
        if (calOrgIds != null) {
            filter.and("bizorgentry.bizacctorg", "in", calOrgIds);
        }
        if (ownerIds != null) {
            filter.and("bizorgentry.bizorg", "in", ownerIds);
        }
        // There is one row per bizorgentry pair, sorted by system id, so a system with several
        // pairs gives several rows.
        return QueryServiceHelper.query("bd_accountingsys",
                "id,bizorgentry.bizacctorg as calorgid,bizorgentry.bizorg as ownerid", filter.toArray(), "id");
    }

    /**
     * The given orgs that keep books: the accounting orgs of enabled cost accounts.
     */
    public static Long[] getCalOrgIds(Set<Long> orgIds) {
        QFilter filter = new QFilter("calorg", "in", orgIds);
        // Only enabled cost accounts count, and an org with several accounts appears once.
        filter.and("enable", "=", "1");
        Set<Long> calOrgs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray())) {
            calOrgs.add(row.getLong("calorg"));
        }
        return calOrgs.toArray(new Long[0]);
    }

    /**
     * The owners (org entry) of a cost account.
     */
    public static Long[] getOwners(Long costAccountId) {
        Set<Long> owners = new HashSet<>(16);
        DynamicObject account = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        // A missing account gives an empty array; org ids of 0 are skipped.
        if (account != null) {
            for (DynamicObject row : account.getDynamicObjectCollection("orgentry")) {
                if (row.getLong("org") != 0L) {
                    owners.add(row.getLong("org"));
                }
            }
        }
        return owners.toArray(new Long[0]);
    }

    /**
     * The latest first day among the current periods of the cost accounts whose owners hold
     * the owner; null when none has a current period.
     */
    public static Date getCurrentPeriodMaxDateByOwner(long ownerId) {
        Date max = null;
        QFilter filter = new QFilter("orgentry.org", "=", ownerId);
        // Every cost account with the owner in its org entry is considered, whether enabled or
        // not, with one period lookup per account.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(account.getLong("id"));
            Date begin = period == null ? null : period.getDate("begindate");
            // Accounts with no current period or no begindate are skipped; otherwise the later
            // begindate replaces the one kept.
            if (begin != null && (max == null || begin.after(max))) {
                max = begin;
            }
        }
        return max;
    }

    /**
     * The ids of the cost accounts whose account cost type is one of the given types, with their
     * type.
     */
    public static Map<Long, String> getCostAcctIdTypeMap(Set<String> types) {
        Map<Long, String> idTypes = new HashMap<>(16);
        // Accounts whose type is not in the set are left out of the map.
        QFilter filter = new QFilter("accountcosttype", "in", types);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id,accountcosttype", filter.toArray())) {
            idTypes.put(row.getLong("id"), row.getString("accountcosttype"));
        }
        return idTypes;
    }
}
