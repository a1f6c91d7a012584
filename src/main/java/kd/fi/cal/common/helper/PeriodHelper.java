package kd.fi.cal.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    /**
     * The end date of the account's current period; null when it has none.
     */
    public static Date getCurrentPeriodenddate(long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * The periods (bd_period) that the account may still report on: those of its current
     * period's type up to the next one, that is, beginning no later than the day after the
     * current period ends; null when the account or its current period is missing.
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        DynamicObject period = costAccount == null ? null : getCurrentPeriod(costAccount.getLong("id"));
        if (period == null || period.getDate("enddate") == null) {
            return null;
        }
        Date next = new Date(period.getDate("enddate").getTime() + 24L * 3600 * 1000);
        QFilter filter = new QFilter("begindate", "<=", next);
        if (period.get("periodtype") != null) {
            filter.and("periodtype", "=", period.getDynamicObject("periodtype") != null
                    ? period.getDynamicObject("periodtype").getPkValue() : period.get("periodtype"));
        }
        return filter;
    }
}
