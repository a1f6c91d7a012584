package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.LinkedHashSet;
import java.util.Set;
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
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        for (DynamicObject ctrl : BusinessDataServiceHelper.load("cal_sysctrlentity", "entry", filter.toArray())) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entry")) {
                if (row.getLong("costaccount") == costAccountId) {
                    return row;
                }
            }
        }
        return null;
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
        return row != null && row.getBoolean("isinitend");
    }

    /** The main cost account of the accounting org that is in the system control; null when none. */
    public static Long getCostAccountByCalOrgAndSysctrlentity(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId).and("ismainaccount", "=", Boolean.TRUE);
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
