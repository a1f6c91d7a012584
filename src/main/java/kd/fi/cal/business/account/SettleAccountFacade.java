/*
 * Moves each cost account's current period one step forward (settle) or back (unsettle), and logs
 * each move. Both public methods get the current period from PeriodHelper and choose the target.
 * They throw KDBizException on the first account that cannot move. Accounts earlier in the array
 * stay moved and later ones are left untouched. moveTo then rewrites that account's currentperiod
 * in every system control row that names it, and writes one log row.
 */
package kd.fi.cal.business.account;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * Plain stand-in of the settle engine: a settle moves the cost account's current period in the
 * system control (cal_sysctrlentity) to the next period, an unsettle back to the period before it
 * (never before the start period); each run is logged in cal_settleaccountlog.
 */
public class SettleAccountFacade {
    private boolean backgroundInvoke;

    public void setBackgroundInvoke(boolean backgroundInvoke) {
        this.backgroundInvoke = backgroundInvoke;
    }

    public void doSettleAccount(SimpleSettleAccountParam[] params) {
        for (SimpleSettleAccountParam param : params) {
            // A missing current period is handled like a missing next period and throws the same
            // message (SettleAccountFacade_1).
            DynamicObject current = PeriodHelper.getCurrentPeriod(param.getCostAccountId());
            DynamicObject next = current == null ? null : PeriodHelper.getNextPeriod(current.getLong("id"));
            if (next == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("成本账簿“%1$s”没有下一期间，不能结账。",
                        "SettleAccountFacade_1", "fi-cal-business"), param.getCostAccountName()));
            }
            moveTo(param, current, next, "A");
        }
    }

    public void doUnSettleAccount(SimpleSettleAccountParam[] params) {
        for (SimpleSettleAccountParam param : params) {
            DynamicObject current = PeriodHelper.getCurrentPeriod(param.getCostAccountId());
            DynamicObject start = PeriodHelper.getStartPeriod(param.getCostAccountId());
            // The earlier period is found by date search in previous, not through PeriodHelper.
            DynamicObject previous = current == null ? null : previous(current);
            // && binds tighter than ||. The move is refused when there is no earlier period, or
            // when a start period exists and the earlier one begins before it. Moving back onto
            // the start period itself is allowed.
            if (previous == null || start != null && previous.getDate("begindate").before(start.getDate("begindate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("成本账簿“%1$s”已是启用期间，不能反结账。",
                        "SettleAccountFacade_2", "fi-cal-business"), param.getCostAccountName()));
            }
            moveTo(param, current, previous, "B");
        }
    }

    private static DynamicObject previous(DynamicObject period) {
        // Candidates are periods of the same period type that end before the current one begins,
        // and the latest begin date wins. If the current period begins on the 1st of the third
        // month, periods ending in months two and one qualify, and month two is chosen.
        QFilter filter = new QFilter("enddate", "<", period.getDate("begindate"));
        filter.and("periodtype", "=", period.getLong("periodtype"));
        DynamicObject[] before = BusinessDataServiceHelper.load("bd_period", "id,begindate,enddate", filter.toArray());
        DynamicObject latest = null;
        for (DynamicObject one : before) {
            if (latest == null || one.getDate("begindate").after(latest.getDate("begindate"))) {
                latest = one;
            }
        }
        return latest;
    }

    /** Sets the account's current period and logs the run ("A" settle, "B" unsettle). */
    private static void moveTo(SimpleSettleAccountParam param, DynamicObject from, DynamicObject to, String operation) {
        QFilter filter = new QFilter("entry.costaccount", "=", param.getCostAccountId());
        // Only control objects with an entry for this account are loaded. Inside each one only the
        // matching rows change, and rows of other accounts are saved unchanged.
        for (DynamicObject ctrl : BusinessDataServiceHelper.load("cal_sysctrlentity", "entry", filter.toArray())) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entry")) {
                if (row.getLong("costaccount") == param.getCostAccountId()) {
                    row.set("currentperiod", to.getLong("id"));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {ctrl});
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_settleaccountlog");
        log.set("costaccount", param.getCostAccountId());
        // period is the period being left, and toperiod is the period entered.
        log.set("period", from.getLong("id"));
        log.set("toperiod", to.getLong("id"));
        log.set("operation", operation);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
