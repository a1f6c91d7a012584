/*
 * Scheduled task that rebuilds the business group records from the cost records that hold a group
 * number. Cost records are read once and grouped by groupno in the order met. The first cost
 * record of a number deletes any stored record with that number and gives the new record its cost
 * account and period. Every cost record then adds one entry row per bill entry row, and all new
 * records are saved together at the end.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the upgrade of the business group relations: the business group records
 * (cal_bizgrouprecord) are made again from the cost records (cal_costrecord_subentity) that carry a
 * group number (groupno): one record per group number, one entry row per bill entry row.
 */
public class BizGroupRecordUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("cal_costrecord_subentity",
                "id,groupno,costaccount,period,bizentityobject,bizbillid,billno,entry.material",
                new QFilter("groupno", "is not null", null).toArray())) {
            // The lambda runs only for the first cost record of a group number, so the old records
            // of that number are deleted once, and costaccount and period come from that first
            // cost record even when later ones differ.
            DynamicObject group = groups.computeIfAbsent(bill.getString("groupno"), no -> {
                DeleteServiceHelper.delete(BizGroupRecordBuilder.ENTITY, new QFilter("groupno", "=", no).toArray());
                DynamicObject g = BusinessDataServiceHelper.newDynamicObject(BizGroupRecordBuilder.ENTITY);
                g.set("groupno", no);
                g.set("costaccount", bill.get("costaccount"));
                g.set("period", bill.get("period"));
                return g;
            });
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                DynamicObject r = group.getDynamicObjectCollection("entryentity").addNew();
                r.set("bizentityobject", bill.getString("bizentityobject"));
                r.set("bizbillid", bill.getLong("bizbillid"));
                r.set("billno", bill.getString("billno"));
                r.set("material", row.get("material"));
                // calentryid keeps the primary key of the cost record's entry row, tying each
                // group row to one entry row.
                r.set("calentryid", row.getPkValue());
            }
        }
        // Nothing is saved before the loop ends, so every delete of an old record happens before
        // any new record is written.
        SaveServiceHelper.save(groups.values().toArray(new DynamicObject[0]));
    }
}
