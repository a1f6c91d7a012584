/*
 * Defers closing the given distributed locks to the end of the current transaction instead of
 * closing them now.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;

/**
 * Releases locks when the transaction that the caller runs in ends, so that what the caller wrote
 * under the lock is committed before others may take it.
 */
public class CalDLockHelper {

    public static void releaseLockAfterTxEnd(List<DLock> locks) {
        // The list is read only when the listener fires, so changes made to it before then take
        // effect; locks close in list order.
        TX.addEndListener(() -> locks.forEach(DLock::close));
    }
}
