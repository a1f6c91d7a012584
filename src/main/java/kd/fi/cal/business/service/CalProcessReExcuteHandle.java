/*
 * Loads only id and matwriteoffsync of the cost records the filter selects, and sets the flag on
 * those where it is still false.
 */
package kd.fi.cal.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the re-run of the cost process steps. Its batch material write-off sync, in the
 * plainest honest form: each cost record the filter selects that was not yet synced is marked
 * synced (matwriteoffsync).
 */
public class CalProcessReExcuteHandle {
    public void autoMatWriteOffBatchSyc(QFilter costRecFilter) {
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "id,matwriteoffsync", costRecFilter.toArray())) {
            // Records already marked are skipped, so a rerun saves nothing twice; each newly
            // marked record is saved on its own.
            if (!record.getBoolean("matwriteoffsync")) {
                record.set("matwriteoffsync", true);
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
    }
}
