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
 * (provided quantity less the stock now in the account's current period balance) reverses the
 * provision rows that have an expiry bracket first, nearest expiry first. A reversed row gets
 * revbaseqty and revamount (its share of requireamount). The rows without an expiry bracket are
 * left to the stock-age step.
 */
public class FallPriceExpiryDateRevCal implements IFallPriceRevCal {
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
        return row.getBigDecimal("expirydateto").signum() > 0;
    }

    /** By material: the quantity that has left stock and is not reversed on the bill yet. */
    static Map<Long, BigDecimal> leftToReverse(DynamicObject bill) {
        Map<Long, BigDecimal> left = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            left.merge(row.getLong("material"), row.getBigDecimal("baseqty"), BigDecimal::add);
        }
        long accountId = bill.getLong("costaccount");
        DynamicObject period = PeriodHelper.getCurrentPeriod(accountId);
        String balance = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        for (Map.Entry<Long, BigDecimal> e : left.entrySet()) {
            BigDecimal stock = BigDecimal.ZERO;
            for (DynamicObject bal : QueryServiceHelper.query(balance, "baseqty", new QFilter[] {
                    new QFilter("costaccount", "=", accountId), new QFilter("material", "=", e.getKey()),
                    new QFilter("period", "=", period == null ? 0L : period.getLong("id"))})) {
                stock = stock.add(bal.getBigDecimal("baseqty"));
            }
            e.setValue(e.getValue().subtract(stock).max(BigDecimal.ZERO));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            left.merge(row.getLong("material"), row.getBigDecimal("revbaseqty").negate(), BigDecimal::add);
        }
        return left;
    }

    /** Reverses the rows in order until each material's quantity left is used up. */
    static void reverse(List<DynamicObject> rows, Map<Long, BigDecimal> left) {
        for (DynamicObject row : rows) {
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            BigDecimal reversed = row.getBigDecimal("revbaseqty");
            BigDecimal qty = left.getOrDefault(row.getLong("material"), BigDecimal.ZERO).min(baseQty.subtract(reversed));
            if (qty.signum() <= 0) {
                continue;
            }
            reversed = reversed.add(qty);
            row.set("revbaseqty", reversed);
            row.set("revamount", row.getBigDecimal("requireamount").multiply(reversed).divide(baseQty, 2, RoundingMode.HALF_UP));
            left.merge(row.getLong("material"), qty.negate(), BigDecimal::add);
        }
    }
}
