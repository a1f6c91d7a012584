package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The group records of business bills in the business grouping model (cal_bizgrouprecord, entry
 * rows: bizbillid, calentryid, type), for the bills of each form.
 */
public class BizGroupRecordBuilder {

    /** One row per group record entry of the bills: calentryid and type. */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formBizBillIds) {
        List<Long> ids = new ArrayList<>();
        formBizBillIds.values().forEach(ids::addAll);
        QFilter filter = new QFilter("entryentity.bizbillid", "in", ids);
        return QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bizgrouprecord",
                "entryentity.calentryid as calentryid,entryentity.type as type", filter.toArray(), null);
    }
}
