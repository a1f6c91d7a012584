/*
 * Rebuilds, clears or zeroes balance tables from audited cost records. The public methods either
 * act on whole tables directly or call run with a narrower scope: accounts, account/material keys,
 * lots and a start period. run groups movements per account, material, lot and period, and turns
 * them into running totals. It deletes the old rows in scope, then saves the new ones into each
 * table. Progress goes to CalBalReCalCache at 0 and 100 percent. The "account_material" key format
 * is shared by keysOf, CalBalReCalByMatHandle and run's filter.
 */
package kd.fi.cal.business.balance.recal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * Plain stand-in of the balance recalculation engine. A balance table (an entity named by the
 * panel, e.g. cal_bal) holds one row per cost account, material, lot and period (yyyymm): the
 * quantity (baseqty) and cost (actualcost) on hand at the period's end, in each period from the
 * first movement up to the account's current one. They are rebuilt from the audited cost records
 * (cal_costrecord_subentity: costaccount, bookdate, billstatus C, calbilltype IN/OUT; entry rows:
 * material, lot, baseqty, actualcost). A run from the panel leaves a message (cal_recal_msg: start,
 * status A when done) and a recalculation point (cal_recal_point: createtime = start, status B)
 * that the panel can confirm.
 */
public class CalBalRecalHandle {
    /**
     * run always reads this entity, and reCalByBillFs uses it as the default bill entity.
     */
    static final String COST_RECORD = "cal_costrecord_subentity";

    public static void clearBals(String[] balTBs) {
        for (String tb : balTBs) {
            // No filter is passed, so the delete is not limited to any account or period. Nothing
            // is rebuilt afterwards.
            DeleteServiceHelper.delete(tb, null);
        }
        CalBalReCalCache.setReCalPercent(100, "clear");
    }

    /**
     * The rows are kept, with quantity and cost set to zero.
     */
    public static void set0(String[] balTBs) {
        for (String tb : balTBs) {
            zero(tb, null);
        }
        CalBalReCalCache.setReCalPercent(100, "set0");
    }

    /** Drops the snapshots of the tables (entity <table>_snap). */
    public static void clearSnapData(String[] balTBs) {
        for (String tb : balTBs) {
            DeleteServiceHelper.delete(tb + "_snap", null);
        }
        CalBalReCalCache.setReCalPercent(100, "clear snap");
    }

    /**
     * Deletes the accounts' rows from the yyyymm period on, without rebuilding them.
     */
    public static void periodClearByBalFs(String[] balTBs, List<Long> costAccountIds, int period) {
        for (String tb : balTBs) {
            DeleteServiceHelper.delete(tb, new QFilter[] {new QFilter("costaccount", "in", costAccountIds),
                new QFilter("period", ">=", period)});
        }
        CalBalReCalCache.setReCalPercent(100, "clear");
    }

    /**
     * Zeroes every period of the accounts, since no period filter is given.
     */
    public static void periodSet0ByBalFs(String[] balTBs, List<Long> costAccountIds) {
        for (String tb : balTBs) {
            zero(tb, new QFilter("costaccount", "in", costAccountIds));
        }
        CalBalReCalCache.setReCalPercent(100, "set0");
    }

    /**
     * Rebuilds every account, material, lot and period, and records start in the message and point
     * rows.
     */
    public static void periodReCal(Date start, String[] balTBs) {
        run(start, balTBs, null, null, null, 0);
    }

    public static void periodReCalByBalFs(Date start, String[] balTBs, List<Long> costAccountIds, int period) {
        run(start, balTBs, new QFilter("costaccount", "in", costAccountIds), null, null, period);
    }

    /** Recalculates the accounts and materials of the bills of the entity that pass the filter. */
    public static void reCalByBillFs(Date start, String[] balTBs, QFilter billFs, String bill) {
        // A null bill name means the cost record entity, and a null filter loads all of its bills.
        String entity = bill == null ? COST_RECORD : bill;
        List<DynamicObject> bills = List.of(BusinessDataServiceHelper.load(entity, "id,costaccount,entry.material",
                billFs == null ? null : billFs.toArray()));
        // Only the pairs found on those bills are rebuilt, across all periods.
        run(start, balTBs, null, keysOf(bills), null, 0);
    }

    public static void reCalByBillIds(String bill, String[] balTBs, Set<Object> billIds) {
        List<DynamicObject> bills = List.of(BusinessDataServiceHelper.load(bill, "id,costaccount,entry.material",
                new QFilter("id", "in", billIds).toArray()));
        // start is null, so this run leaves no message or point.
        run(null, balTBs, null, keysOf(bills), null, 0);
    }

    /** Switches the balance model: the new one (cal_bal) when isNew. */
    public static void periodChangeEngine(boolean isNew) {
        // The flag is stored as the text "true" or "false".
        CalDbParamServiceHelper.setValue(CalDbParamConstant.NEW_BALANCE_MODEL, String.valueOf(isNew));
    }

    public static boolean reLoadPeriodBalFlag() {
        return CalBalanceModelHelper.isNewBalance();
    }

    /**
     * Rebuilds the balance rows of period fromPeriod on (all when 0) of the accounts that the filter
     * names (all when null), only for the account/material pairs and lots given (all when null).
     */
    static void run(Date start, String[] balTBs, QFilter acctFs, Set<String> keys, Set<String> lots, int fromPeriod) {
        CalBalReCalCache.setReCalPercent(0, "0%");
        // By account, material and lot: the movements of each period.
        Map<String, TreeMap<Integer, BigDecimal[]>> moves = new TreeMap<>();
        // Maps the tab-joined key to [account, material, lot], so later steps never have to parse
        // the key back. Both maps are TreeMaps, so rows are built in key order.
        Map<String, Object[]> dims = new TreeMap<>();
        QFilter audited = new QFilter("billstatus", "=", "C");
        for (DynamicObject record : BusinessDataServiceHelper.load(COST_RECORD,
                "id,costaccount,bookdate,calbilltype,entry.material,entry.lot,entry.baseqty,entry.actualcost",
                acctFs == null ? audited.toArray() : new QFilter[] {audited, acctFs})) {
            Date bookdate = record.getDate("bookdate");
            // A record without a book date adds nothing to any balance.
            if (bookdate == null) {
                continue;
            }
            // The period is year × 100 + month, so December of year Y becomes Y*100+12.
            int period = yyyymm(bookdate);
            int sign = "OUT".equalsIgnoreCase(record.getString("calbilltype")) ? -1 : 1;
            long acct = record.getLong("costaccount");
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                long mat = row.getLong("material");
                // Pairs are checked before lots, and both checks skip only this entry row, not the
                // whole record.
                if (keys != null && !keys.contains(acct + "_" + mat)) {
                    continue;
                }
                // A missing lot becomes "", so a lot set must contain "" to keep entry rows that
                // have no lot.
                String lot = row.getString("lot") == null ? "" : row.getString("lot");
                if (lots != null && !lots.contains(lot)) {
                    continue;
                }
                String item = acct + "\t" + mat + "\t" + lot;
                dims.put(item, new Object[] {acct, mat, lot});
                // Each key's period maps to [qty, cost], summed over every record booked in that
                // period.
                BigDecimal[] v = moves.computeIfAbsent(item, k -> new TreeMap<>())
                        .computeIfAbsent(period, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                v[0] = v[0].add(row.getBigDecimal("baseqty").multiply(BigDecimal.valueOf(sign)));
                v[1] = v[1].add(row.getBigDecimal("actualcost").multiply(BigDecimal.valueOf(sign)));
            }
        }
        // Each period's row holds what is on hand at its end: the movements of it and before, from
        // the first movement up to the account's current period.
        Map<Long, Integer> currentPeriods = new HashMap<>();
        for (Object[] d : dims.values()) {
            // Each account's current period is fetched once. If an account has none it becomes 0,
            // and the range then ends at that key's last movement.
            currentPeriods.computeIfAbsent((Long) d[0], acct -> {
                DynamicObject current = PeriodHelper.getCurrentPeriod(acct);
                return current == null ? 0 : current.getInt("periodyear") * 100 + current.getInt("periodnumber");
            });
        }
        List<DynamicObject> rows = new ArrayList<>();
        int count = 0;
        for (String tb : balTBs) {
            // rows is cleared per table, so every table receives the same totals.
            rows.clear();
            for (Map.Entry<String, TreeMap<Integer, BigDecimal[]>> e : moves.entrySet()) {
                Object[] d = dims.get(e.getKey());
                // Rows run up to the later of the last movement and the current period. With
                // movements in 202310 and 202311 and current period 202402, rows cover 202310
                // through 202402.
                int last = Math.max(e.getValue().lastKey(), currentPeriods.get((Long) d[0]));
                BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO};
                // Period 12 jumps to month 1 of the next year: 202312 + 89 = 202401. Any other
                // month adds one.
                for (int period = e.getValue().firstKey(); period <= last; period = period % 100 == 12 ? period + 89 : period + 1) {
                    BigDecimal[] move = e.getValue().get(period);
                    // A period with no movement still gets a row carrying the running total.
                    if (move != null) {
                        sum[0] = sum[0].add(move[0]);
                        sum[1] = sum[1].add(move[1]);
                    }
                    // The totals start from the first movement even when it lies before
                    // fromPeriod, so written rows include earlier movements. Only rows before
                    // fromPeriod are left out.
                    if (period >= fromPeriod) {
                        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject(tb);
                        bal.set("costaccount", d[0]);
                        bal.set("material", d[1]);
                        bal.set("lot", d[2]);
                        bal.set("period", period);
                        bal.set("baseqty", sum[0]);
                        bal.set("actualcost", sum[1]);
                        rows.add(bal);
                    }
                }
            }
            // This selects the old rows in scope by period, account filter and lots. Pairs cannot
            // be put in this filter, so they are checked row by row below.
            QFilter oldFs = new QFilter("period", ">=", fromPeriod);
            if (acctFs != null) {
                oldFs.and(acctFs);
            }
            if (lots != null) {
                oldFs.and("lot", "in", lots);
            }
            for (DynamicObject old : BusinessDataServiceHelper.load(tb, "id,costaccount,material", oldFs.toArray())) {
                if (keys == null || keys.contains(old.getLong("costaccount") + "_" + old.getLong("material"))) {
                    DeleteServiceHelper.delete(tb, new QFilter("id", "=", old.getPkValue()).toArray());
                }
            }
            // The new rows are saved only after the old ones are deleted. In the opposite order
            // the delete filter would match the fresh rows and remove them.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            // count adds up across tables, so two tables of 30 rows each report 60.
            count += rows.size();
        }
        CalBalReCalCache.setReCalPercent(100, "100%: " + count);
        // Only runs given a start time leave a message (status A) and a recalculation point
        // (status B) sharing that time.
        if (start != null) {
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
            msg.set("start", start);
            msg.set("status", "A");
            msg.set("content", String.valueOf(count));
            DynamicObject point = BusinessDataServiceHelper.newDynamicObject("cal_recal_point");
            point.set("createtime", start);
            point.set("status", "B");
            SaveServiceHelper.save(new DynamicObject[] {msg, point});
        }
    }

    private static int yyyymm(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH counts from 0, hence the +1. The default time zone decides which month a
        // book date falls in.
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }

    /** The account/material pairs of the bills' entry rows. */
    static Set<String> keysOf(Collection<DynamicObject> bills) {
        Set<String> keys = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                // The key is built in the "account_material" form that run compares against.
                keys.add(bill.getLong("costaccount") + "_" + row.getLong("material"));
            }
        }
        return keys;
    }

    private static void zero(String tb, QFilter fs) {
        // A null filter loads every row. Rows keep their ids, and only quantity and cost change.
        DynamicObject[] rows = BusinessDataServiceHelper.load(tb, "id,baseqty,actualcost", fs == null ? null : fs.toArray());
        for (DynamicObject row : rows) {
            row.set("baseqty", BigDecimal.ZERO);
            row.set("actualcost", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(rows);
    }
}
