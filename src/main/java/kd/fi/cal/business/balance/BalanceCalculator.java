/*
 * Recomputes stored balances from cost records. Given cost record entry ids, it finds each
 * distinct cost account and material pair those entries belong to. For each pair it rewrites the
 * single cal_bal row from all audited records of that pair, not only the touched entries. The
 * result therefore depends only on the stored audited records, not on which entries triggered the
 * run.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the balance engine: it recomputes, for each cost account and material that the given
 * cost record entries touch, the balance (cal_bal: costaccount, material, baseqty, actualcost)
 * as the sum over the audited cost records of that account and material. Issue entries count
 * negative. The real engine keeps balances per period and dimension; this one keeps one total.
 */
public class BalanceCalculator {

    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        // The LinkedHashSet removes duplicate pairs, so each pair is recomputed once, in the order
        // first seen.
        Set<String> keys = new LinkedHashSet<>();
        QFilter touched = new QFilter("entry.id", "in", Arrays.asList(entryIds));
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "costaccount.id,entry.material.id", touched.toArray())) {
            // The key format is "account|material", for example "12|345", which the next loop
            // splits back on the pipe.
            keys.add(row.getLong("costaccount.id") + "|" + row.getLong("entry.material.id"));
        }
        for (String key : keys) {
            String[] parts = key.split("\\|");
            recompute(Long.valueOf(parts[0]), Long.valueOf(parts[1]));
        }
    }

    private void recompute(long costAccountId, long materialId) {
        // All audited records of the pair are read, whatever entry ids were passed in.
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("entry.material", "=", materialId).and("billstatus", "=", "C");
        List<DynamicObject> rows = QueryServiceHelper.query("cal_costrecord", "calbilltype,entry.baseqty,entry.actualcost", filter.toArray());
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Only calbilltype "OUT", in any case, counts as negative, and every other value adds.
            // For example, an IN of qty 10 and cost 100 plus an OUT of qty 4 and cost 40 gives qty
            // 6 and cost 60.
            BigDecimal sign = "OUT".equalsIgnoreCase(row.getString("calbilltype")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            qty = qty.add(sign.multiply(nz(row.getBigDecimal("entry.baseqty"))));
            cost = cost.add(sign.multiply(nz(row.getBigDecimal("entry.actualcost"))));
        }
        DynamicObject bal = BusinessDataServiceHelper.loadSingle("cal_bal", "id,baseqty,actualcost",
                new QFilter("costaccount", "=", costAccountId).and("material", "=", materialId).toArray());
        // A pair with no balance row yet gets a new one, with its account and material loaded by
        // id.
        if (bal == null) {
            bal = BusinessDataServiceHelper.newDynamicObject("cal_bal");
            bal.set("costaccount", BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount"));
            bal.set("material", BusinessDataServiceHelper.loadSingle(materialId, "bd_material"));
        }
        bal.set("baseqty", qty);
        bal.set("actualcost", cost);
        SaveServiceHelper.save(new DynamicObject[] {bal});
    }

    /**
     * A missing quantity or cost counts as zero.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
