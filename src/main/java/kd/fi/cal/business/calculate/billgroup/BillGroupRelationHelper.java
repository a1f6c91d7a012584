/*
 * Groups the in and out calc bills matched by one filter by the business bill they come from. For
 * each group it saves a group bill record and an account-level record that points to it. Both calc
 * bill entities are read with the same filter and fields, and their rows land in one list per
 * bizbillid, so a business bill with both in and out bills gets a single group. The ids of the
 * grouped business bills are collected in a set kept across calls.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds the group relations of calc bills: the in and out calc bills (cal_incalbill,
 * cal_outcalbill) of one business bill form a group, kept as a cal_groupbillrecord (entry rows:
 * billid, billno of the business bill, bizbillid, bookdate) and its cal_account_grouprecord
 * (bizgrouprecordid, entry rows: calbillid). The business bills grouped are kept for the caller.
 */
public class BillGroupRelationHelper {
    /**
     * Filled by createRelations on every call and never cleared, so it holds the business bills of
     * all calls on this instance; a bizbillid met twice is kept once.
     */
    private final Set<Long> createBizBillIds = new HashSet<>(16);

    public void createRelations(QFilter filter) {
        // Insertion order keeps the groups in the order first met: business bills of in bills come
        // before those found only in out bills.
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (String entity : new String[] {"cal_incalbill", "cal_outcalbill"}) {
            for (DynamicObject bill : QueryServiceHelper.query(entity, "id,bizbillid,bizbillno,bookdate", filter.toArray())) {
                groups.computeIfAbsent(bill.getLong("bizbillid"), k -> new ArrayList<>(4)).add(bill);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_groupbillrecord");
            DynamicObject accountRecord = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
            for (DynamicObject bill : group.getValue()) {
                DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
                row.set("billid", bill.getLong("id"));
                row.set("billno", bill.getString("bizbillno"));
                row.set("bizbillid", group.getKey());
                row.set("bookdate", bill.getDate("bookdate"));
                accountRecord.getDynamicObjectCollection("entryentity").addNew().set("calbillid", bill.getLong("id"));
            }
            // The group record is saved first so that it has a primary key to put into
            // bizgrouprecordid of the account-level record below.
            SaveServiceHelper.save(new DynamicObject[] {record});
            accountRecord.set("bizgrouprecordid", record.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {accountRecord});
            createBizBillIds.add(group.getKey());
        }
    }

    /**
     * Returns the field itself, so the caller sees later additions and any change the caller makes
     * reaches this instance.
     */
    public Set<Long> getCreateBizBillIds() {
        return createBizBillIds;
    }
}
