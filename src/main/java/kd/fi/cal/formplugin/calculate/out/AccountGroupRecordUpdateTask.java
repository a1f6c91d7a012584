/*
 * Runs the rebuild inside a new transaction of its own. Any throwable marks that transaction for
 * rollback and is rethrown, so a failing rebuild commits none of its changes and the task itself
 * fails.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;

/**
 * Plain stand-in: the background upgrade to account-level group relations that the group record list dispatches:
 * the account-level group records are rebuilt from the business ones.
 */
public class AccountGroupRecordUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try (TXHandle handler = TX.requiresNew()) {
            try {
                new CostAccountGroupRecordHelper().rebuildAllGroupRecord();
            } catch (Throwable e) {
                handler.markRollback();
                throw e;
            }
        }
    }
}
