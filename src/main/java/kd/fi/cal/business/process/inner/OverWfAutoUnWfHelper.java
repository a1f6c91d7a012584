/*
 * Loads the selected cost records with their entries' write-off ids, clears each id that neither
 * verify record entity still holds, and saves a record only when one of its entries changed.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Undoes write-offs that outlived their write-off record: an entry of a selected cost record whose
 * writeoffid names a verify record (ap_verifyrecord or ar_verifyrecord) that is gone loses the link.
 */
public class OverWfAutoUnWfHelper {
    public void autoUnWf(QFilter costRecFilter) {
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "id,entry.writeoffid", costRecFilter.toArray())) {
            boolean changed = false;
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                long writeOffId = entry.getLong("writeoffid");
                // A zero id means no link and is left alone. The ap check runs first and the ar
                // check only when it fails, each one a separate query per entry.
                if (writeOffId != 0L && !exists("ap_verifyrecord", writeOffId) && !exists("ar_verifyrecord", writeOffId)) {
                    entry.set("writeoffid", 0L);
                    changed = true;
                }
            }
            if (changed) {
                // Each changed record is saved on its own, so a failure partway leaves the earlier
                // records already saved.
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
    }

    private static boolean exists(String entity, long id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }
}
