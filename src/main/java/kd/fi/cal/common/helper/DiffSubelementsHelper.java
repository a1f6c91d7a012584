package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Completes the sub-element rows of cost records (t_cal_costrecord_detail) before their costs are
 * updated: a parameter row whose entry has no row of that sub-element yet gets one, with zero
 * costs, so that the update finds it.
 */
public class DiffSubelementsHelper {

    /**
     * @param params update parameters; entryIdx and subElementIdx give the entry id and the
     *        sub-element id in each, amountIdx the amounts (left for the update itself)
     */
    public static void completeCostRecordSubentry(List<Object[]> params, int entryIdx, int subElementIdx, int[] amountIdx) {
        Set<String> existing = new HashSet<>();
        try (DataSet ds = DB.queryDataSet(DiffSubelementsHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select fentryid, fcostsubelementid from t_cal_costrecord_detail")) {
            for (Row row : ds) {
                existing.add(row.getLong("fentryid") + "|" + row.getLong("fcostsubelementid"));
            }
        }
        List<Object[]> inserts = new ArrayList<>();
        for (Object[] p : params) {
            String key = Long.valueOf(p[entryIdx].toString()) + "|" + Long.valueOf(p[subElementIdx].toString());
            if (existing.add(key)) {
                inserts.add(new Object[] {p[entryIdx], p[subElementIdx]});
            }
        }
        if (!inserts.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "insert into t_cal_costrecord_detail (fentryid, fcostsubelementid, funitactualcost, factualcost) values (?, ?, 0, 0)", inserts);
        }
    }
}
