package kd.fi.cal.business.balance;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the balance update that follows changed cost records: the balance engine
 * would recompute the balances of each record's dimensions; here each cost record handed over is
 * queued for it as a row of cal_balupdatequeue (costrecord, source, time).
 */
public class BalanceOpInvoker {

    public void invokeCostRecordUpdateBalOp(Set<Long> costRecIds, String source) {
        Date now = new Date();
        for (Long costRecId : costRecIds) {
            DynamicObject queued = BusinessDataServiceHelper.newDynamicObject("cal_balupdatequeue");
            queued.set("costrecord", costRecId);
            queued.set("source", source);
            queued.set("queuetime", now);
            SaveServiceHelper.save(new DynamicObject[] {queued});
        }
    }
}
