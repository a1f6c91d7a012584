/*
 * Builds an in-memory data set of inventory balances from the stock movement table, grouped by
 * fifteen inventory dimensions. The helper holds the ScmFetchParam from its constructor, which
 * must supply storage orgs, owners and an end date before fetchScmData runs. Movements before the
 * end date are summed per dimension key, those from the start of that date's year also feed the in
 * and out totals, and keys whose three totals are all zero are dropped.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.ScmFetchParam;

/**
 * Reads the inventory side's opening balances: the inventory application's stock movements
 * (im_invbal: one row a movement, baseqty in plus and out minus, bookdate and the inventory
 * dimensions) of the storage orgs and owners, summed per dimension before the end date.
 */
public class ScmFetchHelper {
    /**
     * DIMENSIONS and COLUMNS are parallel: the i-th queried field lands in the i-th output column,
     * so both arrays must keep the same length and order.
     */
    private static final String[] DIMENSIONS = {"storageorg", "warehouse", "location", "owner", "ownertype", "invtype",
            "invstatus", "auxpty", "project", "lot", "material", "baseunit", "configuredcode", "tracknumber", "wbs"};
    private static final String[] COLUMNS = {"estorageorg", "ewarehs", "elocation", "eowner", "eownertype", "einvtype",
            "einvstatus", "eauxpty", "eproject", "elot", "ematerial", "ebaseunit", "econfiguredcode", "tracknumber", "wbs"};

    private final ScmFetchParam param;

    public ScmFetchHelper(ScmFetchParam param) {
        this.param = param;
    }

    /**
     * One row per dimension with a balance: the dimension columns (e...), the opening quantity
     * invbgnqty, and what came in (inbaseqty) and went out (outbaseqty) in the year before the
     * end date.
     */
    public DataSet fetchScmData() {
        QFilter filter = new QFilter("storageorg", "in", param.getStorageOrgIds());
        filter.and("owner", "in", param.getOwners());
        filter.and("bookdate", "<", param.getEnddate());
        Calendar yearStart = Calendar.getInstance();
        yearStart.setTime(param.getEnddate());
        // Day one of the end date's year, keeping the end date's time of day; movements booked on
        // or after it count toward the in and out totals.
        yearStart.set(Calendar.DAY_OF_YEAR, 1);
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject move : QueryServiceHelper.query("im_invbal", String.join(",", DIMENSIONS) + ",bookdate,baseqty",
                filter.toArray())) {
            // The key lists the fifteen dimension values in DIMENSIONS order, and List equality
            // makes movements with equal values share one sum.
            List<Object> key = new ArrayList<>();
            for (String dimension : DIMENSIONS) {
                key.add(move.get(dimension));
            }
            // Slot 0 holds the net balance, slot 1 the inflow and slot 2 the outflow.
            BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal qty = move.getBigDecimal("baseqty");
            sum[0] = sum[0].add(qty);
            Date bookdate = move.getDate("bookdate");
            if (!bookdate.before(yearStart.getTime())) {
                // baseqty 5 adds 5 to slot 1 and -3 adds 3 to slot 2, while slot 0 moves by +5 and
                // -3 to 2; a zero quantity counts as inflow.
                sum[qty.signum() >= 0 ? 1 : 2] = sum[qty.signum() >= 0 ? 1 : 2].add(qty.abs());
            }
        }
        String[] names = new String[COLUMNS.length + 3];
        System.arraycopy(COLUMNS, 0, names, 0, COLUMNS.length);
        names[COLUMNS.length] = "invbgnqty";
        names[COLUMNS.length + 1] = "inbaseqty";
        names[COLUMNS.length + 2] = "outbaseqty";
        List<Object[]> rows = new ArrayList<>();
        sums.forEach((key, sum) -> {
            if (sum[0].signum() != 0 || sum[1].signum() != 0 || sum[2].signum() != 0) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < key.size(); i++) {
                    row[i] = key.get(i);
                }
                row[COLUMNS.length] = sum[0];
                row[COLUMNS.length + 1] = sum[1];
                row[COLUMNS.length + 2] = sum[2];
                rows.add(row);
            }
        });
        return MemDataSet.of(names, rows);
    }
}
