/*
 * Keeps the account-level group records in step with the group bill records. Each account record
 * copies the id of its group record and, for each group row, the calc bill id and the business
 * bill id. Three updates share one writer, add, which saves every record it is given with one
 * createtime: a full rebuild, an update by time that only reads group records with a bill booked
 * since the newest createtime, and an update that also drops records whose group record is gone.
 * The two updates pass their group records through exceptLinked, so a group record already linked
 * gets no second account record.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the account-level group records (cal_account_grouprecord): one per group bill
 * record (cal_groupbillrecord, kept in bizgrouprecordid, as BillGroupRelationHelper makes them),
 * when it was made (createtime) and one entry row per calc bill of the group (entryentity:
 * calbillid, bizbillid).
 */
public class CostAccountGroupRecordHelper {
    static final String ENTITY = "cal_account_grouprecord";
    static final String BIZ_ENTITY = "cal_groupbillrecord";

    /** Drops every account-level record and makes them again from the group records; how many. */
    public int rebuildAllGroupRecord() {
        DeleteServiceHelper.delete(ENTITY, null);
        return add(List.of(BusinessDataServiceHelper.load(BIZ_ENTITY, "id,entryentity.billid,entryentity.bizbillid", null)));
    }

    /**
     * Adds the records of the group records not yet linked that hold a bill booked since the
     * newest account-level record was made (all of them when there is none); how many.
     */
    public int refreshGroupRecordByTime() {
        Date newest = null;
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, "createtime", null)) {
            Date t = r.getDate("createtime");
            // Keeps the latest createtime seen: a null current value takes t as it is, and a
            // non-null t replaces the current value only when it is after it. For times 10:00,
            // 12:00 and 11:00 the result is 12:00.
            newest = newest == null || t != null && t.after(newest) ? t : newest;
        }
        // With no account record, or no createtime on any of them, there is no filter and every
        // group record is read; otherwise only group records with an entry row booked on or after
        // the newest createtime are read.
        QFilter fs = newest == null ? null : new QFilter("entryentity.bookdate", ">=", newest);
        return add(exceptLinked(BusinessDataServiceHelper.load(BIZ_ENTITY, "id,entryentity.billid,entryentity.bizbillid", fs == null ? null : fs.toArray())));
    }

    /**
     * Brings the account-level records in line with the group records: adds the missing, drops
     * those whose business record is gone; how many changed.
     */
    public int refreshGroupRecordByBizRecord() {
        Set<Long> bizIds = new HashSet<>();
        QueryServiceHelper.query(BIZ_ENTITY, "id", null).forEach(r -> bizIds.add(r.getLong("id")));
        // Account records whose bizgrouprecordid is not the id of any group record are deleted
        // first, and the count returned adds the deleted rows to the records added.
        int dropped = DeleteServiceHelper.delete(ENTITY, new QFilter("bizgrouprecordid", "not in", bizIds).toArray());
        return dropped + add(exceptLinked(BusinessDataServiceHelper.load(BIZ_ENTITY, "id,entryentity.billid,entryentity.bizbillid", null)));
    }

    /**
     * Keeps the group records whose id no account record holds in bizgrouprecordid, in the given
     * order; the linked ids are read once per call.
     */
    private static List<DynamicObject> exceptLinked(DynamicObject[] bizRecords) {
        Set<Long> linked = new HashSet<>();
        QueryServiceHelper.query(ENTITY, "bizgrouprecordid", null).forEach(r -> linked.add(r.getLong("bizgrouprecordid")));
        List<DynamicObject> left = new ArrayList<>();
        for (DynamicObject biz : bizRecords) {
            if (!linked.contains(biz.getLong("id"))) {
                left.add(biz);
            }
        }
        return left;
    }

    private static int add(List<DynamicObject> groupRecords) {
        List<DynamicObject> records = new ArrayList<>();
        // One time for the whole call, so all records added together share the createtime that
        // refreshGroupRecordByTime later reads as the newest.
        Date now = new Date();
        for (DynamicObject group : groupRecords) {
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            r.set("bizgrouprecordid", group.getLong("id"));
            r.set("createtime", now);
            for (DynamicObject groupRow : group.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
                row.set("calbillid", groupRow.getLong("billid"));
                row.set("bizbillid", groupRow.getLong("bizbillid"));
            }
            records.add(r);
        }
        // All records go to one save, and the count returned is the number built: one per group
        // record given, zero for an empty list.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return records.size();
    }
}
