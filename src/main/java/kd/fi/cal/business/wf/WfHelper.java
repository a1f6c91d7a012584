/*
 * The map that removeNotSyncCalWfIds prunes in place is the one invokeWfByBatch later flattens and
 * sends to CalBizService in batches.
 */
package kd.fi.cal.business.wf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Write-off records (ap_verifyrecord, ar_verifyrecord) brought to cost accounting.
 */
public class WfHelper {

    /**
     * Drops the write-off records of main bills whose entity cost accounting does not sync: one
     * with no enabled calculation rule (cal_calbillrule) on it as source bill.
     */
    public void removeNotSyncCalWfIds(Map<String, Set<Long>> entityBillIds, Map<Long, Set<Long>> billWfIds) {
        entityBillIds.forEach((entity, billIds) -> {
            QFilter filter = new QFilter("sourcebill.number", "=", entity);
            filter.and("enable", "=", "1");
            // One existence query runs per entity. Only when no enabled rule names the entity are
            // its bills' entries removed from billWfIds, and the caller sees this because the map
            // is changed in place.
            if (!QueryServiceHelper.exists("cal_calbillrule", filter.toArray())) {
                billIds.forEach(billWfIds::remove);
            }
        });
    }

    /** Hands the write-off records left, 100 at a time, to the cost accounting service. */
    public void invokeWfByBatch(Map<Long, Set<Long>> billWfIds, String actionName, String entity) {
        List<Object> wfIds = new ArrayList<>();
        billWfIds.values().forEach(wfIds::addAll);
        // Example: 250 ids give batches of 100, 100 and 50. A write-off record shared by two bills
        // is sent once per bill, because the ids are gathered into a list, not a set.
        for (int i = 0; i < wfIds.size(); i += 100) {
            List<Object> batch = wfIds.subList(i, Math.min(i + 100, wfIds.size()));
            DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id,billno",
                    new QFilter("id", "in", batch).toArray());
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                    new Object[] {actionName, null, records});
        }
    }
}
