/*
 * Records and reverses closes per owner and logs every attempt, whether or not it succeeds. Both
 * public methods look up the owner's current leaf close through
 * CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap, decide what to do with each param, write
 * the close rows, and then call log with the reason the fail map holds for that owner, if any. The
 * isleaf flag is the state the two methods share. The lookup keeps only one leaf row per owner, so
 * every change clears the old leaf or sets a new one. Refusals are collected in the returned map
 * instead of thrown, so one refused owner does not stop the others.
 */
package kd.fi.cal.business.account;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CloseAccountParam;

/**
 * Plain stand-in of the close engine. Each owner's closes are rows of cal_closeaccounttable
 * (owner, closedate, closelongdate, isleaf); the leaf row is the last close, which
 * CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap and the forms read back. A close adds a
 * new leaf after the last one; a reverse close drops the leaf and makes the close before it the
 * leaf again. Each owner's run is logged in cal_closeaccountlog. Owners that fail come back with
 * their reason.
 */
public class CloseAccountFacade {

    /**
     * Returns owner id mapped to the refusal reason, and owners missing from the map were closed.
     * A close date must fall strictly after the last one: with a last close on the 31st, a new
     * close on the 31st is refused and one on the next 1st is accepted.
     */
    public Map<Long, String> doCloseAccount(CloseAccountParam[] params) {
        Map<Long, String> failMap = new HashMap<>(16);
        for (CloseAccountParam param : params) {
            // The lookup runs once per param. If the same owner appears again later in the array,
            // it sees the row written for the earlier param, so a repeated date is refused as
            // already closed.
            DynamicObject last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(
                    java.util.Collections.singleton(param.getOwnerid())).get(param.getOwnerid());
            if (param.getCloseDate() == null) {
                failMap.put(param.getOwnerid(), ResManager.loadKDString("请输入关账日期。", "CloseAccountFacade_14", "fi-cal-business"));
            } else if (last != null && !param.getCloseDate().after(last.getDate("closedate"))) {
                failMap.put(param.getOwnerid(), ResManager.loadKDString("货主已关账。", "CloseAccountFacade_31", "fi-cal-business"));
            } else {
                // The old leaf gives up its flag, so after the new row is saved the owner has
                // exactly one leaf for the next lookup.
                if (last != null) {
                    last.set("isleaf", false);
                    SaveServiceHelper.save(new DynamicObject[] {last});
                }
                DynamicObject close = BusinessDataServiceHelper.newDynamicObject("cal_closeaccounttable");
                close.set("owner", param.getOwnerid());
                close.set("closedate", param.getCloseDate());
                // closelongdate holds the time of the run, while closedate holds the date the user
                // chose.
                close.set("closelongdate", new Date());
                close.set("isleaf", true);
                SaveServiceHelper.save(new DynamicObject[] {close});
            }
            // failMap.get gives null for an owner that was closed, and log turns that null into a
            // success row.
            log(param, "A", failMap.get(param.getOwnerid()));
        }
        return failMap;
    }

    /**
     * Each param undoes only the owner's latest close. If an owner appears twice in the array, two
     * closes are undone, one per occurrence.
     */
    public Map<Long, String> doUnCloseAccount(CloseAccountParam[] params) {
        Map<Long, String> failMap = new HashMap<>(16);
        for (CloseAccountParam param : params) {
            DynamicObject last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(
                    java.util.Collections.singleton(param.getOwnerid())).get(param.getOwnerid());
            if (last == null) {
                failMap.put(param.getOwnerid(), ResManager.loadKDString("货主未关账，不需要反关账。", "CloseAccountFacade_32", "fi-cal-business"));
            } else {
                // The leaf is deleted by primary key first, so the reload below finds only the
                // earlier closes.
                DeleteServiceHelper.delete("cal_closeaccounttable", new QFilter("id", "=", last.getPkValue()).toArray());
                DynamicObject before = null;
                // The remaining row with the greatest closedate becomes the new leaf. On equal
                // dates the first row loaded wins.
                for (DynamicObject one : BusinessDataServiceHelper.load("cal_closeaccounttable", "id,owner,closedate,isleaf",
                        new QFilter("owner", "=", param.getOwnerid()).toArray())) {
                    if (before == null || one.getDate("closedate").after(before.getDate("closedate"))) {
                        before = one;
                    }
                }
                // If no close is left, the owner ends with no leaf, and the next close is then
                // checked against no earlier date.
                if (before != null) {
                    before.set("isleaf", true);
                    SaveServiceHelper.save(new DynamicObject[] {before});
                }
            }
            // The logged closedate is the param's date, although a reverse close does not read it.
            log(param, "B", failMap.get(param.getOwnerid()));
        }
        return failMap;
    }

    /** One log row: owner, close date, operation ("A" close, "B" reverse close), result, operator, time. */
    private static void log(CloseAccountParam param, String operation, String failure) {
        // The result is "A" when failure is null and "B" otherwise. The log text is null on
        // success, and the operator is the current request's user.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_closeaccountlog");
        log.set("owner", param.getOwnerid());
        log.set("closedate", param.getCloseDate());
        log.set("operation", operation);
        log.set("result", failure == null ? "A" : "B");
        log.set("log", failure);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
