/*
 * Makes the business group records anew for the bills of several forms. For each form the bills
 * are read with the bill number and booking date conditions. Each bill's old record is deleted
 * before its new one is saved, so a bill ends with a single record. The ids of the bills handled
 * across all forms are returned, each once.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The business bill groups: each business bill of the given forms, chosen by bill numbers and a
 * booking date range, gets its group record (cal_bizgrouprecord: bizentity, bizbillid, billno,
 * bookdate) made anew.
 */
public class BizGroupRecordHelper {

    /** The ids of the business bills whose group record was made anew. */
    public Set<Long> reCreateBizGroupRecord(Set<String> formIds, Set<String> billnos, Date begin, Date end) {
        Set<Long> billIds = new HashSet<>(16);
        for (String formId : formIds) {
            // Built anew for each form, so the date conditions joined with and() start from the
            // bill number condition every time; an empty set of bill numbers means any bill
            // number, through the always-true 1 = 1 condition.
            QFilter filter = billnos.isEmpty() ? QFilter.of("1 = 1") : new QFilter("billno", "in", billnos);
            // A null begin or end leaves that side of the range open; both bounds are inclusive.
            if (begin != null) {
                filter.and("bookdate", ">=", begin);
            }
            if (end != null) {
                filter.and("bookdate", "<=", end);
            }
            for (DynamicObject bill : QueryServiceHelper.query(formId, "id,billno,bookdate", filter.toArray())) {
                // Deleting by bizbillid alone removes the bill's records whatever form they were
                // made for.
                DeleteServiceHelper.delete("cal_bizgrouprecord", new QFilter("bizbillid", "=", bill.getLong("id")).toArray());
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_bizgrouprecord");
                record.set("bizentity", formId);
                record.set("bizbillid", bill.getLong("id"));
                record.set("billno", bill.getString("billno"));
                record.set("bookdate", bill.getDate("bookdate"));
                SaveServiceHelper.save(new DynamicObject[] {record});
                billIds.add(bill.getLong("id"));
            }
        }
        return billIds;
    }
}
