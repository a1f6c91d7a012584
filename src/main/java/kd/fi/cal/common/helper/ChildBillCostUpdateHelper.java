package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Gives the records split from a cost record (split-created records whose entry's ancestorentryid
 * is the split entry) the unit cost that the split entry now holds in t_cal_calcostrecordentry:
 * each child's cost is that unit cost times its quantity.
 */
public class ChildBillCostUpdateHelper {
    private final Map<String, Long[]> costTypeMaterialElements;
    private final Long[] defaultElements;
    private final boolean detail;

    public ChildBillCostUpdateHelper(Map<String, Long[]> costTypeMaterialElements, Long[] defaultElements, Boolean detail) {
        this.costTypeMaterialElements = costTypeMaterialElements;
        this.defaultElements = defaultElements;
        this.detail = Boolean.TRUE.equals(detail);
    }

    public void updateChildBillCost(Set<Long> splitEntryIds) {
        updateChildBillCost(splitEntryIds, null);
    }

    public void updateChildBillCost(Set<Long> splitEntryIds, String costSrc) {
        Map<Long, BigDecimal> unitCosts = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(getClass().getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, funitactualcost from t_cal_calcostrecordentry")) {
            for (Row row : ds) {
                if (splitEntryIds.contains(row.getLong("fentryid"))) {
                    unitCosts.put(row.getLong("fentryid"), row.getBigDecimal("funitactualcost"));
                }
            }
        }
        QFilter children = new QFilter("issplitcreate", "=", Boolean.TRUE).and("entry.ancestorentryid", "in", splitEntryIds);
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.baseqty,entry.ancestorentryid", children.toArray())) {
            BigDecimal unit = unitCosts.get(row.getLong("entry.ancestorentryid"));
            if (unit != null) {
                BigDecimal qty = row.getBigDecimal("entry.baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("entry.baseqty");
                params.add(new Object[] {row.getLong("entry.id"), unit, unit.multiply(qty).setScale(10, RoundingMode.HALF_UP), costSrc});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "merge into t_cal_calcostrecordentry (fentryid, funitactualcost, factualcost, fcostsrc) key (fentryid) values (?, ?, ?, ?)", params);
        }
    }
}
