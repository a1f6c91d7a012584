package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Stand-in of the balance engine: it recomputes, for each cost account and material that the given
 * cost record entries touch, the balance (cal_bal: costaccount, material, baseqty, actualcost)
 * as the sum over the audited cost records of that account and material. An entry's cost is the
 * one the costing wrote to t_cal_calcostrecordentry, else the record's own. Issue entries count
 * negative. The real engine keeps balances per period and dimension; this one keeps one total.
 */
public class BalanceCalculator {

    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        Set<String> keys = new LinkedHashSet<>();
        QFilter touched = new QFilter("entry.id", "in", Arrays.asList(entryIds));
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "costaccount.id,entry.material.id", touched.toArray())) {
            keys.add(row.getLong("costaccount.id") + "|" + row.getLong("entry.material.id"));
        }
        for (String key : keys) {
            String[] parts = key.split("\\|");
            recompute(Long.valueOf(parts[0]), Long.valueOf(parts[1]));
        }
    }

    private void recompute(long costAccountId, long materialId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("entry.material", "=", materialId).and("billstatus", "=", "C");
        List<DynamicObject> rows = QueryServiceHelper.query("cal_costrecord", "calbilltype,entry.id,entry.baseqty,entry.actualcost", filter.toArray());
        Map<Long, BigDecimal> written = writtenCosts();
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal sign = "OUT".equalsIgnoreCase(row.getString("calbilltype")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            BigDecimal entryCost = written.getOrDefault(row.getLong("entry.id"), row.getBigDecimal("entry.actualcost"));
            qty = qty.add(sign.multiply(nz(row.getBigDecimal("entry.baseqty"))));
            cost = cost.add(sign.multiply(nz(entryCost)));
        }
        DynamicObject bal = BusinessDataServiceHelper.loadSingle("cal_bal", "id",
                new QFilter("costaccount", "=", costAccountId).and("material", "=", materialId).toArray());
        if (bal == null) {
            bal = BusinessDataServiceHelper.newDynamicObject("cal_bal");
            bal.set("costaccount", BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount"));
            bal.set("material", BusinessDataServiceHelper.loadSingle(materialId, "bd_material"));
        }
        bal.set("baseqty", qty);
        bal.set("actualcost", cost);
        SaveServiceHelper.save(new DynamicObject[] {bal});
    }

    private static Map<Long, BigDecimal> writtenCosts() {
        Map<Long, BigDecimal> costs = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(BalanceCalculator.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, factualcost from t_cal_calcostrecordentry")) {
            for (Row row : ds) {
                costs.put(row.getLong("fentryid"), row.getBigDecimal("factualcost"));
            }
        }
        return costs;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
