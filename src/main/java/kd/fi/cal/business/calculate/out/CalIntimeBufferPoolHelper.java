/*
 * Clears bills out of the in-time calculation buffer pool and tells the caller which of them may
 * now be deleted.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The buffer pool of bills waiting for the in-time cost calculation (cal_intime_bufferpool: the
 * bill's entity and id).
 */
public class CalIntimeBufferPoolHelper {

    /**
     * Takes the bills out of the buffer pool and returns the ids that may now be deleted: those
     * that the pool does not hold in calculation (status C).
     */
    public static Set<Long> removeBufferPoolRevBill(String entity, List<Long> billIds) {
        // The pool rows of these bills in status C are read first and stay in the pool; all other
        // pool rows of these bills are deleted.
        QFilter inPool = new QFilter("billentity", "=", entity).and("billid", "in", billIds);
        Set<Long> calculating = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_intime_bufferpool", "billid",
                new QFilter[] {inPool, new QFilter("status", "=", "C")})) {
            calculating.add(row.getLong("billid"));
        }
        DeleteServiceHelper.delete("cal_intime_bufferpool", new QFilter[] {inPool, new QFilter("status", "!=", "C")});
        // Ids not in the pool at all are returned too. Example: bills 1, 2 and 3, with 1 in status
        // C and 2 in status A: row 2 is deleted and {2, 3} is returned.
        Set<Long> ids = new HashSet<>(billIds);
        ids.removeAll(calculating);
        return ids;
    }
}
