package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.List;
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
 * group number (groupno): one record per bill and material of its entry rows.
 */
public class BizGroupRecordUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("cal_costrecord_subentity", "id",
                new QFilter("groupno", "is not null", null).toArray())) {
            DeleteServiceHelper.delete(BizGroupRecordBuilder.ENTITY, new QFilter[] {
                new QFilter("bizentityobject", "=", bill.getString("bizentityobject")),
                new QFilter("bizbillid", "=", bill.getLong("bizbillid"))});
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(BizGroupRecordBuilder.ENTITY);
                record.set("groupno", bill.getString("groupno"));
                record.set("costaccount", bill.get("costaccount"));
                record.set("period", bill.get("period"));
                record.set("material", row.get("material"));
                record.set("bizentityobject", bill.getString("bizentityobject"));
                record.set("bizbillid", bill.getLong("bizbillid"));
                record.set("billno", bill.getString("billno"));
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
