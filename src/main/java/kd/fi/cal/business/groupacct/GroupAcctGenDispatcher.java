/*
 * Turns a GroupAcctGenContext into sync log rows, one for every legal account id in ascending
 * order. Each log carries the group account, the dates and the context's sets joined into sorted
 * comma-separated text. It also gets the manual sync type, with success and isclose set to false.
 * All logs are saved in one call.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the group accounting engine's dispatch: it queues a manual group cost sync
 * by writing one sync log (cal_groupcostlog) per legal account, open and not yet run, with what
 * the sync covers. The sync itself (building the group bills) is not here.
 */
public class GroupAcctGenDispatcher {

    /** An empty message: the sync is queued. */
    public String dispatch(GroupAcctGenContext ctx) {
        List<DynamicObject> logs = new ArrayList<>();
        // TreeSet gives a fixed ascending order; the account set must hold no null, which a
        // TreeSet cannot sort, and the same holds for the sets joined below.
        for (Long legalAcctId : new TreeSet<>(ctx.getMainAcctIds())) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_groupcostlog");
            log.set("groupcostacctount", ctx.getGroupAcctId());
            log.set("legalcostaccount", legalAcctId);
            log.set("startdate", ctx.getStarDate());
            log.set("enddate", ctx.getEndDate());
            // Sorting makes the stored text the same for the same choices: {"sal", "pur"} is
            // stored as pur,sal.
            log.set("billentities", String.join(",", new TreeSet<>(ctx.getBillEntities())));
            log.set("bizobjentities", String.join(",", new TreeSet<>(ctx.getBizObjEntities())));
            log.set("createtypes", String.join(",", new TreeSet<>(ctx.getCreateTypes())));
            log.set("billnos", String.join(",", new TreeSet<>(ctx.getBillNos())));
            log.set("synctype", "manual");
            log.set("success", false);
            log.set("isclose", false);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Always returns an empty string; the caller gets no log ids or message back.
        return "";
    }
}
