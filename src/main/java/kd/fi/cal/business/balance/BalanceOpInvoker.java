package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the balance update that follows changed cost records (new balance model):
 * each cost record handed over is queued as a row of cal_balupdatequeue (costrecord, source,
 * time), and the balance stand-in (BalanceCalculator) runs the update at once, so there is nothing
 * left to wait for; the returned flag names the finished update.
 */
public class BalanceOpInvoker {
    private String billStatus = "C";

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** Queues and updates the balances of the cost records' entries (of the set bill status). */
    public Set<String> invokeCostRecordUpdateBalOp(Set<Long> costRecIds, BalanceSourceEnum source) {
        Date now = new Date();
        String sourceValue = source == null ? null : source.getValue();
        for (Long costRecId : costRecIds) {
            DynamicObject queued = BusinessDataServiceHelper.newDynamicObject("cal_balupdatequeue");
            queued.set("costrecord", costRecId);
            queued.set("source", sourceValue);
            queued.set("queuetime", now);
            SaveServiceHelper.save(new DynamicObject[] {queued});
        }
        QFilter filter = new QFilter("id", "in", costRecIds).and("billstatus", "=", billStatus);
        List<Object> entryIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id", filter.toArray())) {
            entryIds.add(row.getLong("entry.id"));
        }
        new BalanceCalculator().updateBalance4Others(entryIds.toArray(), source);
        return Collections.singleton(sourceValue + ":" + costRecIds.size());
    }

    /** The updates ran already; nothing is pending. */
    public void waitingBalUpdate(String balanceEntity, Set<String> opFlags) {
    }
}
