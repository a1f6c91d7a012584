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
 * Plain stand-in of the account-level group records (cal_account_grouprecord): one per business
 * group record (cal_bizgrouprecord, kept in bizrecord) with its cost account, the group number made
 * unique per account ("account id_group number"), when it was made (createtime) and the business
 * record's entry rows (entryentity: bizentityobject, bizbillid, calentryid, type).
 */
public class CostAccountGroupRecordHelper {
    static final String ENTITY = "cal_account_grouprecord";
    static final String BIZ_ENTITY = "cal_bizgrouprecord";

    /** Drops every account-level record and makes them again from the business ones; how many. */
    public int rebuildAllGroupRecord() {
        DeleteServiceHelper.delete(ENTITY, null);
        return add(List.of(BusinessDataServiceHelper.load(BIZ_ENTITY, "id", null)));
    }

    /** Adds the records of the business records made since the newest account-level record; how many. */
    public int refreshGroupRecordByTime() {
        Date newest = null;
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, "createtime", null)) {
            Date t = r.getDate("createtime");
            newest = newest == null || t != null && t.after(newest) ? t : newest;
        }
        QFilter fs = newest == null ? null : new QFilter("createtime", ">", newest);
        return add(exceptLinked(BusinessDataServiceHelper.load(BIZ_ENTITY, "id", fs == null ? null : fs.toArray())));
    }

    /**
     * Brings the account-level records in line with the business ones: adds the missing, drops
     * those whose business record is gone; how many changed.
     */
    public int refreshGroupRecordByBizRecord() {
        Set<Long> bizIds = new HashSet<>();
        QueryServiceHelper.query(BIZ_ENTITY, "id", null).forEach(r -> bizIds.add(r.getLong("id")));
        int dropped = DeleteServiceHelper.delete(ENTITY, new QFilter("bizrecord", "not in", bizIds).toArray());
        return dropped + add(exceptLinked(BusinessDataServiceHelper.load(BIZ_ENTITY, "id", null)));
    }

    private static List<DynamicObject> exceptLinked(DynamicObject[] bizRecords) {
        Set<Long> linked = new HashSet<>();
        QueryServiceHelper.query(ENTITY, "bizrecord", null).forEach(r -> linked.add(r.getLong("bizrecord")));
        List<DynamicObject> left = new ArrayList<>();
        for (DynamicObject biz : bizRecords) {
            if (!linked.contains(biz.getLong("id"))) {
                left.add(biz);
            }
        }
        return left;
    }

    private static int add(List<DynamicObject> bizRecords) {
        List<DynamicObject> records = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject biz : bizRecords) {
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            r.set("costaccount", biz.get("costaccount"));
            r.set("groupno", biz.getLong("costaccount") + "_" + biz.getString("groupno"));
            r.set("bizrecord", biz.getLong("id"));
            r.set("createtime", now);
            for (DynamicObject bizRow : biz.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
                for (String f : new String[] {"bizentityobject", "bizbillid", "calentryid", "type"}) {
                    row.set(f, bizRow.get(f));
                }
            }
            records.add(r);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return records.size();
    }
}
