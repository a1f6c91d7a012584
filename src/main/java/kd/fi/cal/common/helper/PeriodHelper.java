/*
 * Answers period questions for cost accounts: the current, start and next period, the period
 * holding a date, initialisation state, and which accounts qualify. Most methods start from
 * getSysCtrlEntity(Long), which scans the loaded system control entries for the account's row;
 * getCurrentPeriod, getStartPeriod, isEndInit and the account lookups build on it, so each call
 * loads the control data again. Lookups by date or number go to bd_period, keyed by period type.
 */
package kd.fi.cal.common.helper;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The periods of a cost account, from its row in the system control (cal_sysctrlentity, entry
 * rows: costaccount, isenabled, startperiod, currentperiod, isinitend).
 */
public class PeriodHelper {

    /**
     * The account's row of the system control (with currentperiod and startperiod); null when
     * the account is not in it.
     */
    public static DynamicObject getSysCtrlEntity(Long costAccountId) {
        // The filter picks control documents that hold the account somewhere, but their other
        // entry rows come along too, so the loop must still find the account's own row.
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        for (DynamicObject ctrl : BusinessDataServiceHelper.load("cal_sysctrlentity", "entry", filter.toArray())) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entry")) {
                // The Long id is unboxed for the comparison with getLong, so a null id throws
                // NullPointerException; the first matching row across documents wins.
                if (row.getLong("costaccount") == costAccountId) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The system control rows of the accounts, flat: costaccount and currentperiod ids, with the
     * extra filter when one is given.
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, QFilter extraFilter) {
        // Unlike the single-account overload, this queries flat entry rows, so each element holds
        // only the two aliased fields, as ids.
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        if (extraFilter != null) {
            // The extra condition is ANDed onto the account filter, so it can only narrow the
            // rows.
            filter.and(extraFilter);
        }
        return QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount as costaccount,entry.currentperiod as currentperiod", filter.toArray());
    }

    /**
     * The current period of each account that has one, by account id.
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        for (Long costAccountId : costAccountIds) {
            // Each account costs one system control load; accounts without a current period are
            // left out of the map rather than mapped to null.
            DynamicObject period = getCurrentPeriod(costAccountId);
            if (period != null) {
                periods.put(costAccountId, period);
            }
        }
        return periods;
    }

    /**
     * The period of the same period type that follows the given one (the earliest beginning
     * after its end); null when there is none.
     */
    public static DynamicObject getNextPeriod(Long periodId) {
        // A missing period, or one without an end date, gives null before any search.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null || period.getDate("enddate") == null) {
            return null;
        }
        QFilter filter = new QFilter("begindate", ">", period.getDate("enddate"));
        filter.and("periodtype", "=", period.getLong("periodtype"));
        // Periods of the same type that begin after the end date are sorted by begindate and only
        // one row is kept, the earliest; its id is then loaded in full.
        DynamicObjectCollection next = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate", 1);
        return next.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(next.get(0).getLong("id"), "bd_period");
    }

    /**
     * The filter of the periods from the account's current period on, of the period type of its
     * current period; periods none when the account has no current period; null without an
     * account.
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject current = getCurrentPeriod(costAccount.getLong("id"));
        if (current == null) {
            return new QFilter("id", "=", 0L);
        }
        // The current period itself is included by the >= condition, as are all later periods of
        // its type.
        QFilter filter = new QFilter("begindate", ">=", current.getDate("begindate"));
        filter.and("periodtype", "=", current.getLong("periodtype"));
        return filter;
    }

    /**
     * The account's current period (id, begindate, enddate); null when it has none.
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject row = getSysCtrlEntity(costAccountId);
        return row == null ? null : row.getDynamicObject("currentperiod");
    }

    /**
     * The account's start period (id, begindate, enddate); null when it has none.
     */
    public static DynamicObject getStartPeriod(long costAccountId) {
        DynamicObject row = getSysCtrlEntity(costAccountId);
        return row == null ? null : row.getDynamicObject("startperiod");
    }

    /**
     * Whether the account's initialisation is finished.
     */
    public static boolean isEndInit(long costAccountId) {
        DynamicObject row = getSysCtrlEntity(costAccountId);
        // An account without a control row counts as not initialised.
        return row != null && row.getBoolean("isinitend");
    }

    /**
     * The end date of the account's current period; null when it has none.
     */
    public static Date getCurrentPeriodenddate(long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * The period of the cost account's period type (through its accounting policy) that holds the
     * date; null when none does.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        // The account is loaded whole to reach its accounting policy; a missing account, policy or
        // date gives null before any period query.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        DynamicObject policy = account == null ? null : account.getDynamicObject("calpolicy");
        if (policy == null || date == null) {
            return null;
        }
        // The dotted path reads the period type's id through the policy reference.
        QFilter filter = new QFilter("periodtype", "=", policy.get("periodtype.id"));
        // Both bounds are inclusive, so a date equal to a period's begin or end date falls in that
        // period.
        filter.and("begindate", "<=", date);
        filter.and("enddate", ">=", date);
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,number,begindate,enddate", filter.toArray());
    }

    /** The main cost account of the accounting org that is in the system control; null when none. */
    public static Long getCostAccountByCalOrgAndSysctrlentity(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId).and("ismainaccount", "=", Boolean.TRUE);
        // Accounts are sorted by id, so when several main accounts are in the system control the
        // lowest id wins; each check loads the control data again.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray(), "id")) {
            if (getSysCtrlEntity(account.getLong("id")) != null) {
                return account.getLong("id");
            }
        }
        return null;
    }

    /** The cost accounts of the accounting org whose initialisation is finished. */
    public static Set<Long> getEndInitCostAccountByCalOrg(long calOrgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter("calorg", "=", calOrgId).toArray(), "id")) {
            // One isEndInit call, and with it one control load, runs per account of the org.
            if (isEndInit(account.getLong("id"))) {
                ids.add(account.getLong("id"));
            }
        }
        return ids;
    }

    /** The period type of the cost account's policy (calpolicy.periodtype); null when none. */
    public static DynamicObject getCurrentPeriodType(long costAccountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        DynamicObject policy = account == null ? null : account.getDynamicObject("calpolicy");
        return policy == null ? null : policy.getDynamicObject("periodtype");
    }

    /** The period (bd_period) of that year and number in the period type; null when none. */
    public static DynamicObject getPeriodByNumber(Integer year, Integer number, Object unused, long periodTypeId) {
        QFilter filter = new QFilter("periodyear", "=", year).and("periodnumber", "=", number).and("periodtype", "=", periodTypeId);
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,periodyear,periodnumber,begindate,enddate", filter.toArray());
    }
}
