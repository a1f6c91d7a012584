/*
 * Turns the close form's data into CloseAccountParam objects and answers the date lookups that
 * CloseAccountFacade and the forms use. An instance holds the form object and an optional query
 * scheme id, which must be set before build is called. build reads the ticked check items once and
 * gives the same map to every param it creates. The static helpers query cal_checkentry data,
 * cal_sysctrlentity and cal_closeaccounttable directly. getOwnerIdLastCloseAcctDycMap is how
 * CloseAccountFacade finds each owner's current leaf close.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CloseAccountParam;

/**
 * Builds the close params of the chosen rows of the close form (entry entryentity: owner,
 * closedate, lastclosedate) with its ticked check items (entry checkentry: purpose, checkitem,
 * ischeck, level), and answers the date questions of the close and settle forms.
 */
public class CloseAccountParamBuilder {
    private final DynamicObject closeAcctDyc;
    /**
     * This stays null until setQuerySchemeId is called, and build copies whatever value the field
     * holds at that moment.
     */
    private Long querySchemeId;

    public CloseAccountParamBuilder(DynamicObject closeAcctDyc) {
        this.closeAcctDyc = closeAcctDyc;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public CloseAccountParam[] build(int[] rowIndexs) {
        // The map shape is purpose → (check item id → level). A null purpose becomes the key
        // "null" through String.valueOf. If the same item is ticked twice under one purpose, the
        // later row's level wins.
        Map<String, Map<Long, String>> checkItems = new HashMap<>(4);
        for (DynamicObject check : closeAcctDyc.getDynamicObjectCollection("checkentry")) {
            if (check.getBoolean("ischeck") && check.getDynamicObject("checkitem") != null) {
                checkItems.computeIfAbsent(String.valueOf(check.getString("purpose")), k -> new HashMap<>(8))
                        .put(check.getDynamicObject("checkitem").getLong("id"), check.getString("level"));
            }
        }
        // These two flags are computed once per build and are the same for every row.
        boolean updateSaveBill = isUpdateInvDate(closeAcctDyc, "A");
        boolean updateSubmitBill = isUpdateInvDate(closeAcctDyc, "B");
        List<CloseAccountParam> params = new ArrayList<>(rowIndexs.length);
        for (int index : rowIndexs) {
            // Each index is a position in entryentity, not a row id.
            DynamicObject row = closeAcctDyc.getDynamicObjectCollection("entryentity").get(index);
            CloseAccountParam param = new CloseAccountParam();
            param.setOwnerId(row.getLong("owner"));
            param.setOwner(row.getDynamicObject("owner"));
            param.setCloseDate(row.getDate("closedate"));
            param.setLastCloseDate(row.getDate("lastclosedate"));
            param.setQuerySchemeId(querySchemeId);
            param.setUpdateSaveBill(updateSaveBill);
            param.setUpdateSubmitBill(updateSubmitBill);
            // Every param built here is marked to run its status checks.
            param.setIsCheckStatus(Boolean.TRUE);
            // All params share one map instance, so a change made through one param is seen by all
            // of them.
            param.setCheckItems(checkItems);
            params.add(param);
        }
        return params.toArray(new CloseAccountParam[0]);
    }

    /**
     * Whether inventory bills of the status ("A" saved, "B" submitted) get their booking date
     * moved to the day after the close: when a check item for unaudited bills of that status
     * (its checkstatus holds the status) is offered but not ticked.
     */
    public static boolean isUpdateInvDate(DynamicObject formDyc, String billStatus) {
        // The loop returns on the first unticked item whose checkstatus contains the status.
        // Matching is by substring, so checkstatus "AB" answers both "A" and "B". A ticked row
        // never cancels an unticked row of the same status.
        for (DynamicObject check : formDyc.getDynamicObjectCollection("checkentry")) {
            DynamicObject item = check.getDynamicObject("checkitem");
            String statuses = item == null ? null : item.getString("checkstatus");
            if (statuses != null && statuses.contains(billStatus) && !check.getBoolean("ischeck")) {
                return true;
            }
        }
        return false;
    }

    /** The latest end date of the current periods of each accounting org's cost accounts. */
    public static Map<Long, Date> getCalOrgCurPeriodMaxEndDateMap(Set<Long> calOrgIds) {
        // An org with no enabled entry, or no current-period end date, is missing from the map.
        Map<Long, Date> dates = new HashMap<>(16);
        QFilter filter = new QFilter("org", "in", calOrgIds);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "org,entry.currentperiod.enddate as enddate",
                filter.toArray())) {
            Date end = row.getDate("enddate");
            if (end != null) {
                // merge keeps the later date. If one account's period ends on the 30th and
                // another's on the 31st, the org maps to the 31st.
                dates.merge(row.getLong("org"), end, (a, b) -> a.after(b) ? a : b);
            }
        }
        return dates;
    }

    /** The last close (the leaf row of cal_closeaccounttable, with closedate) of each owner that has one. */
    public static Map<Long, DynamicObject> getOwnerIdLastCloseAcctDycMap(Set<Long> ownerIds) {
        // If an owner has several leaf rows, the last one loaded overwrites the others. An owner
        // with no leaf is absent, which CloseAccountFacade reads as never closed.
        Map<Long, DynamicObject> closes = new HashMap<>(16);
        QFilter filter = new QFilter("owner", "in", ownerIds);
        filter.and("isleaf", "=", Boolean.TRUE);
        for (DynamicObject close : BusinessDataServiceHelper.load("cal_closeaccounttable", "id,owner,closedate,closelongdate,isleaf",
                filter.toArray())) {
            closes.put(close.getLong("owner"), close);
        }
        return closes;
    }
}
