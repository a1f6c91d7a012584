/*
 * Builds the opening FIFO layers of one cost account: calBeginData4EndInit reads the account's
 * period-0 balance rows and writes one begin layer for each row. The query is limited to the
 * constructor's materials unless that set is empty. The balance entity and its quantity and cost
 * field names come from CalBalanceModelHelper, so the query follows whatever balance model that
 * helper names.
 */
package kd.fi.cal.business.calculate.out;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Stand-in of the FIFO period data engine, for the step ending initialization needs: the FIFO
 * layers start from the opening balance. In its plainest honest form each opening balance row
 * (period 0) of the cost account (of the given materials, when any) becomes one begin layer in
 * cal_fifoperioddata (costaccount, material, qty, cost, isbegin).
 */
public class FIFOPeriodDataCalculate {
    private final Long costAccountId;
    private final Set<Long> materialIds;

    public FIFOPeriodDataCalculate(Long costAccountId, Set<Long> materialIds) {
        this.costAccountId = costAccountId;
        this.materialIds = materialIds;
    }

    public void calBeginData4EndInit() {
        String entity = CalBalanceModelHelper.balanceEntity();
        String qty = CalBalanceModelHelper.qtyField();
        String cost = CalBalanceModelHelper.costField();
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", 0);
        // An empty set puts no material limit on the query, so every material of the account gets
        // layers; the set must not be null, since isEmpty is called on it.
        if (!materialIds.isEmpty()) {
            filter.and("material", "in", materialIds);
        }
        // The quantity and cost fields are aliased to qty and cost, so the reads below use the
        // same names whatever the model's own field names are.
        for (DynamicObject row : QueryServiceHelper.query(entity, "material," + qty + " as qty," + cost + " as cost", filter.toArray())) {
            // One balance row gives one layer, so a material with several period-0 rows gets one
            // begin layer for each of them.
            DynamicObject layer = BusinessDataServiceHelper.newDynamicObject("cal_fifoperioddata");
            layer.set("costaccount", costAccountId);
            layer.set("material", row.get("material"));
            layer.set("qty", row.get("qty"));
            layer.set("cost", row.get("cost"));
            layer.set("isbegin", true);
            SaveServiceHelper.save(new DynamicObject[] {layer});
        }
    }
}
