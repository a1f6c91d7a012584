/*
 * Collects the entry ids of the given cost records that have the configured bill status, and hands
 * them to BalanceCalculator. The calculator finishes before invokeCostRecordUpdateBalOp returns,
 * which is why waitingBalUpdate has nothing to wait for.
 */
package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Starts the balance update of cost records in the new balance model. Here the update runs at
 * once through the balance stand-in (BalanceCalculator), so there is nothing left to wait for; the
 * returned flag names the finished update.
 */
public class BalanceOpInvoker {
    /**
     * Only records with this status contribute entry ids, and BalanceCalculator itself then sums
     * audited records only.
     */
    private String billStatus = "C";

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** Updates the balances of the cost records' entries (of the set bill status). */
    public Set<String> invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        QFilter filter = new QFilter("id", "in", costRecordIds).and("billstatus", "=", billStatus);
        List<Object> entryIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id", filter.toArray())) {
            entryIds.add(row.getLong("entry.id"));
        }
        new BalanceCalculator().updateBalance4Others(entryIds.toArray(), source);
        // The flag joins the source code and the number of ids passed in, not the number matched.
        // Three records from CAL_INCOST give "calincost:3", and a null source gives ":3".
        return Collections.singleton((source == null ? "" : source.getValue()) + ":" + costRecordIds.size());
    }

    /** The updates ran already; nothing is pending. */
    public void waitingBalUpdate(String balanceEntity, Set<String> opFlags) {
    }
}
