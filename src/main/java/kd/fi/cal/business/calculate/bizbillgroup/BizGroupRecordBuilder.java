package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the business group records (cal_bizgrouprecord: groupno, costaccount, material, period,
 * bizentityobject, bizbillid, billno; one row per bill of a group) as a data set of those fields.
 */
public class BizGroupRecordBuilder {
    static final String ENTITY = "cal_bizgrouprecord";
    static final String FIELDS = "groupno,costaccount,material,period,bizentityobject,bizbillid,billno";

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

    /** The records of every group that holds one of the bills (entity number to bill ids). */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> entityBillIds) {
        QFilter fs = null;
        for (Map.Entry<String, Set<Long>> e : entityBillIds.entrySet()) {
            QFilter one = new QFilter("bizentityobject", "=", e.getKey()).and("bizbillid", "in", e.getValue());
            fs = fs == null ? one : fs.or(one);
        }
        return byGroups(groupsOf(fs));
    }

    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> accountMaterials) {
        return getAllGroupRecordDataSetByCostAccount(accountMaterials, Collections.emptyMap());
    }

    /**
     * The records of each cost account, of its materials (all when none) and of its period when
     * one is given; with needAfterGroup, all the records of their groups.
     */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> accountMaterials, Map<Long, Long> accountPeriods) {
        QFilter fs = null;
        for (Map.Entry<Long, Set<Object>> e : accountMaterials.entrySet()) {
            QFilter one = new QFilter("costaccount", "=", e.getKey());
            if (!e.getValue().isEmpty()) {
                one.and("material", "in", e.getValue());
            }
            Long period = accountPeriods.get(e.getKey());
            if (period != null) {
                one.and("period", "=", period);
            }
            fs = fs == null ? one : fs.or(one);
        }
        if (needAfterGroup) {
            return byGroups(groupsOf(fs));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, FIELDS, fs == null ? null : fs.toArray(), "groupno");
    }

    private static Set<String> groupsOf(QFilter fs) {
        Set<String> groups = new HashSet<>();
        if (fs != null) {
            QueryServiceHelper.query(ENTITY, "groupno", fs.toArray()).forEach(r -> groups.add(r.getString("groupno")));
        }
        return groups;
    }

    private DataSet byGroups(Set<String> groups) {
        List<QFilter> fs = new ArrayList<>();
        fs.add(new QFilter("groupno", "in", groups));
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, FIELDS, fs.toArray(new QFilter[0]), "groupno");
    }
}
