/*
 * Reads the group records of business bills as a data set with one row per entry row, ordered by
 * group number. Filters are built by joining one condition per key with or. Two lookups need whole
 * groups: they first find the ids of the records that match the filter (groupsOf), then read every
 * row of those records (byGroups), which also brings the rows of the other bills in the same
 * groups. The plain cost account lookup reads only the matching rows unless the needAfterGroup
 * option was given.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plain stand-in: the group records of business bills in the business grouping model: a record
 * (cal_bizgrouprecord: groupno, costaccount, period) is one group, its entry rows (entryentity:
 * bizentityobject, bizbillid, billno, material, calentryid, type) the bills in it. The records are
 * read as one data set row per entry row.
 */
public class BizGroupRecordBuilder {
    static final String ENTITY = "cal_bizgrouprecord";
    static final String FIELDS = "id as grouprecord,groupno,costaccount,period,entryentity.material as material,"
            + "entryentity.bizentityobject as bizentityobject,entryentity.bizbillid as bizbillid,"
            + "entryentity.billno as billno,entryentity.calentryid as calentryid,entryentity.type as type";

    /**
     * Set once from the options; only Boolean.TRUE turns it on, so a missing key or a null value
     * leaves it false.
     */
    private final boolean needAfterGroup;

    public BizGroupRecordBuilder() {
        this(Collections.emptyMap());
    }

    /**
     * @param options needAfterGroup: also give the other bills of the groups found
     */
    public BizGroupRecordBuilder(Map<String, Boolean> options) {
        this.needAfterGroup = Boolean.TRUE.equals(options.get("needAfterGroup"));
    }

    /** Every row of the groups that hold one of the bills (form number to bill ids). */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formBizBillIds) {
        QFilter fs = null;
        for (Map.Entry<String, Set<Long>> e : formBizBillIds.entrySet()) {
            QFilter one = new QFilter("entryentity.bizentityobject", "=", e.getKey())
                    .and("entryentity.bizbillid", "in", e.getValue());
            // Each form gives (form equals the key and bill id in its ids), and the forms are
            // or-joined: {A: [1, 2], B: [3]} matches rows of A with bill 1 or 2, or rows of B with
            // bill 3.
            fs = fs == null ? one : fs.or(one);
        }
        // With an empty map fs stays null and groupsOf returns no ids, so byGroups is asked for
        // records whose id is in an empty set.
        return byGroups(groupsOf(fs));
    }

    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> accountMaterials) {
        return getAllGroupRecordDataSetByCostAccount(accountMaterials, Collections.emptyMap());
    }

    /**
     * The rows of each cost account, of its materials (all when none) and of its period when one
     * is given; with needAfterGroup, every row of their groups.
     */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> accountMaterials, Map<Long, Long> accountPeriods) {
        QFilter fs = null;
        for (Map.Entry<Long, Set<Object>> e : accountMaterials.entrySet()) {
            QFilter one = new QFilter("costaccount", "=", e.getKey());
            // An empty material set adds no material condition, so every material of that account
            // matches.
            if (!e.getValue().isEmpty()) {
                one.and("entryentity.material", "in", e.getValue());
            }
            // An account missing from accountPeriods gets no period condition.
            Long period = accountPeriods.get(e.getKey());
            if (period != null) {
                one.and("period", "=", period);
            }
            fs = fs == null ? one : fs.or(one);
        }
        if (needAfterGroup) {
            return byGroups(groupsOf(fs));
        }
        // Without needAfterGroup only the matching rows are returned; with no accounts fs is null
        // and null is passed as the filter.
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, FIELDS, fs == null ? null : fs.toArray(), "groupno");
    }

    private static Set<Long> groupsOf(QFilter fs) {
        Set<Long> groups = new HashSet<>();
        // No filter gives no groups, instead of a query over all records.
        if (fs != null) {
            QueryServiceHelper.query(ENTITY, "id,entryentity.bizbillid", fs.toArray()).forEach(r -> groups.add(r.getLong("id")));
        }
        return groups;
    }

    private DataSet byGroups(Set<Long> groups) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, FIELDS,
                new QFilter("id", "in", groups).toArray(), "groupno");
    }
}
