/*
 * Queues materials for in-time costing: dispatchTask writes one waiting request row per given
 * material id, each carrying the loaded material, status A and the time it was queued.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the in-time costing buffer pool: the real pool queues materials whose inbound costs
 * changed and recosts their issues in the background. Here it queues them: one request row per
 * material (cal_intime_request: material, status "A" waiting, createtime), which the in-time
 * costing would take.
 */
public class CalInTimeBufferPoolManager {

    public void dispatchTask(Set<Long> materialIds) {
        for (Long materialId : materialIds) {
            DynamicObject request = BusinessDataServiceHelper.newDynamicObject("cal_intime_request");
            // The material is loaded by its id so the request holds the material object; each id
            // costs one load and one save, and an empty set writes nothing.
            request.set("material", BusinessDataServiceHelper.loadSingle(materialId, "bd_material"));
            request.set("status", "A");
            request.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {request});
        }
    }
}
