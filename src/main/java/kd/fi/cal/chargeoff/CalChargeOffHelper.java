/*
 * Collects the primary keys of the write-off records, loads the cost records created by a split
 * whose entries name one of them, and sets ischargeoffed on each.
 */
package kd.fi.cal.chargeoff;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Charges off the cost records a write-off made: the split cost records whose entry points at
 * one of the given write-off records are marked charged off.
 */
public class CalChargeOffHelper {
    public void autoInvokeCharge(List<DynamicObject> writeOffRecords, String entityNumber) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject record : writeOffRecords) {
            ids.add(record.getPkValue());
        }
        QFilter filter = new QFilter("issplitcreate", "=", true);
        filter.and("entry.writeoffid", "in", ids);
        for (DynamicObject costRecord : BusinessDataServiceHelper.load("cal_costrecord", "id,ischargeoffed", filter.toArray())) {
            // Every loaded record is marked and saved separately, including one already charged
            // off.
            costRecord.set("ischargeoffed", true);
            SaveServiceHelper.save(new DynamicObject[] {costRecord});
        }
    }
}
