/*
 * Fills the reversal quantity and amount on each bill's provision rows in place. calculate keeps
 * the rows with a positive expirydateto and sorts them by it, ascending. It then gets the quantity
 * still to reverse per key from leftToReverse and hands both to reverse. leftToReverse, key and
 * reverse are shared with FallPriceAgeRevCal; because leftToReverse subtracts revbaseqty, a step
 * run after this one only gets what this one left.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * Plain stand-in: reversal by expiry date: the quantity of a material that has left stock since the provision
 * (provided quantity less the stock now in the account's current period balance, on the rows' own
 * dimensions), less what earlier reversals took (rushbaseqty), reverses the
 * provision rows that have an expiry bracket first, nearest expiry first. A reversed row gets
 * revbaseqty and revamount (its share of requireamount). The rows without an expiry bracket are
 * left to the stock-age step.
 */
public class FallPriceExpiryDateRevCal implements IFallPriceRevCal {
    /**
     * The stock dimensions that, together with the material, make a row's key and narrow its
     * balance query.
     */
    private static final String[] DIMENSIONS = {"storageorgunit", "owner", "warehouse", "location"};
    private final ExtendedDataEntity[] entities;

    public FallPriceExpiryDateRevCal(ExtendedDataEntity[] entities) {
        this.entities = entities;
    }

    public ExtendedDataEntity[] calculate() {
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (hasExpiryBracket(row)) {
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing(row -> row.getBigDecimal("expirydateto")));
            reverse(rows, leftToReverse(bill));
        }
        return entities;
    }

    static boolean hasExpiryBracket(DynamicObject row) {
        // Rows whose expirydateto is zero or negative count as having no expiry bracket and are
        // left to the stock-age step.
        return row.getBigDecimal("expirydateto").signum() > 0;
    }

    /**
     * By material and the row's own dimensions (key): the quantity that has left stock since the
     * provision and is not reversed yet, by earlier reversals (rushbaseqty) or on this bill.
     */
    static Map<String, BigDecimal> leftToReverse(DynamicObject bill) {
        Map<String, BigDecimal> left = new HashMap<>();
        Map<String, DynamicObject> keyRows = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // Rows sharing a material and dimensions pool their provided quantity; the first such
            // row stands for the key in the balance query.
            left.merge(key(row), row.getBigDecimal("baseqty"), BigDecimal::add);
            keyRows.putIfAbsent(key(row), row);
        }
        long accountId = bill.getLong("costaccount");
        DynamicObject period = PeriodHelper.getCurrentPeriod(accountId);
        String qtyField = CalBalanceModelHelper.qtyField();
        for (Map.Entry<String, BigDecimal> e : left.entrySet()) {
            DynamicObject keyRow = keyRows.get(e.getKey());
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("costaccount", "=", accountId));
            filters.add(new QFilter("material", "=", keyRow.getLong("material")));
            // Without a current period the query asks for period 0.
            filters.add(new QFilter("period", "=", period == null ? 0L : period.getLong("id")));
            for (String dim : DIMENSIONS) {
                // A dimension id of 0 adds no filter, so the stock is summed over all values of
                // that dimension.
                if (keyRow.getLong(dim) != 0L) {
                    filters.add(new QFilter(dim, "=", keyRow.getLong(dim)));
                }
            }
            BigDecimal stock = BigDecimal.ZERO;
            for (DynamicObject bal : QueryServiceHelper.query(CalBalanceModelHelper.balanceEntity(), qtyField,
                    filters.toArray(new QFilter[0]))) {
                stock = stock.add(bal.getBigDecimal(qtyField));
            }
            // Stock above the provided quantity clamps to zero rather than going negative;
            // example: rows of 100 and 50 with stock 40 leave 110.
            e.setValue(e.getValue().subtract(stock).max(BigDecimal.ZERO));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // Earlier reversals and this bill's own revbaseqty are taken off, so running the steps
            // again does not reverse twice. Continuing the example, rushbaseqty 10 leaves 100. The
            // result can go negative, which reverse treats as nothing left.
            left.merge(key(row), row.getBigDecimal("rushbaseqty").add(row.getBigDecimal("revbaseqty")).negate(), BigDecimal::add);
        }
        return left;
    }

    /** The material and the stock dimensions that the row is provided on. */
    static String key(DynamicObject row) {
        // Ids are joined by '|' as material|storageorgunit|owner|warehouse|location, with 0 for an
        // empty dimension.
        StringBuilder key = new StringBuilder().append(row.getLong("material"));
        for (String dim : DIMENSIONS) {
            key.append('|').append(row.getLong(dim));
        }
        return key.toString();
    }

    /** Reverses the rows in order until each material's quantity left is used up. */
    static void reverse(List<DynamicObject> rows, Map<String, BigDecimal> left) {
        for (DynamicObject row : rows) {
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            BigDecimal reversed = row.getBigDecimal("revbaseqty");
            // A row takes no more than what its key has left and what it still has unreversed.
            // Example: with 100 left, a row of baseqty 100 and rushbaseqty 10 takes 90, and the
            // next row of its key takes the remaining 10.
            BigDecimal qty = left.getOrDefault(key(row), BigDecimal.ZERO)
                    .min(baseQty.subtract(row.getBigDecimal("rushbaseqty")).subtract(reversed));
            if (qty.signum() <= 0) {
                continue;
            }
            reversed = reversed.add(qty);
            row.set("revbaseqty", reversed);
            // revamount rests on the row's whole reversed quantity, not just this pass:
            // requireamount 300 with 90 of 100 reversed gives 270.00.
            row.set("revamount", row.getBigDecimal("requireamount").multiply(reversed).divide(baseQty, 2, RoundingMode.HALF_UP));
            // Taking the quantity off the key makes later rows of the same key see only the
            // remainder.
            left.merge(key(row), qty.negate(), BigDecimal::add);
        }
    }
}
