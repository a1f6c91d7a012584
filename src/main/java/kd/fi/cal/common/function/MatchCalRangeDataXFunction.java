/*
 * Runs as a flat-map step over a row stream and fills in each row's calc range id. The cost
 * account's ranges are queried on first use and cached per function instance. Every input row is
 * emitted exactly once, changed or not, and the output row layout is the input's.
 */
package kd.fi.cal.common.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;

/**
 * Gives each row the calc range (cal_bd_calrange of the cost account, audited and enabled) that it
 * belongs to. The fields named are {calc range id, calc dimension, material group long number,
 * material}: a row that already holds a calc range keeps it; otherwise it takes the first range
 * whose material group (entry.materialgroup) is its material's group or above it, or whose
 * entry names its material, or else a range with no entry condition. A row with no range keeps
 * none and still passes.
 */
public class MatchCalRangeDataXFunction extends FlatMapFunction {
    private final RowMeta rowMeta;
    private final Long costAccountId;
    private final String[] fields;
    /**
     * Transient, so the cache is not serialized with the function; each deserialized copy is null
     * here and queries again on first use.
     */
    private transient List<Object[]> ranges;

    public MatchCalRangeDataXFunction(RowMeta rowMeta, Long costAccountId, String[] fields) {
        this.rowMeta = rowMeta;
        this.costAccountId = costAccountId;
        this.fields = fields;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        int rangeIdx = rowMeta.getFieldIndex(fields[0]);
        // Both null and 0 count as no range; any other id is left untouched.
        if (row.get(rangeIdx) == null || row.getLong(rangeIdx) == 0L) {
            String group = row.getString(rowMeta.getFieldIndex(fields[2]));
            Long material = row.getLong(rowMeta.getFieldIndex(fields[3]));
            Object chosen = null;
            // Ranges are scanned in id order. A group or material match wins at once and stops the
            // scan, while an open range is only remembered if it is the first one seen. For
            // example, if open range 1 precedes range 2 and the row matches range 2 by group, the
            // row gets 2.
            for (Object[] range : ranges()) {
                // A row with no group can only match by material or fall to an open range.
                boolean byGroup = range[1] != null && group != null && FallPriceHelper.isGroupOrBelow(group, (String) range[1]);
                boolean byMaterial = range[2] != null && range[2].equals(material);
                boolean open = range[1] == null && range[2] == null;
                if (byGroup || byMaterial) {
                    chosen = range[0];
                    break;
                }
                // Later open ranges never replace the first one remembered.
                if (open && chosen == null) {
                    chosen = range[0];
                }
            }
            if (chosen != null) {
                row.set(rangeIdx, chosen);
            }
        }
        collector.collect(row);
    }

    private List<Object[]> ranges() {
        if (ranges == null) {
            ranges = new ArrayList<>();
            QFilter filter = new QFilter("costaccount", "=", costAccountId).and("status", "=", "C").and("enable", "=", true);
            // Entry fields are selected, so a range with several entry rows appears several times,
            // once per entry condition.
            for (DynamicObject r : QueryServiceHelper.query("cal_bd_calrange",
                    "id,entry.materialgroup.longnumber as grp,entry.material as mat", filter.toArray(), "id")) {
                // A material id of 0 becomes null, so it neither matches a material nor keeps the
                // range from counting as open.
                Long mat = r.get("mat") == null || r.getLong("mat") == 0L ? null : r.getLong("mat");
                ranges.add(new Object[] {r.getLong("id"), r.getString("grp"), mat});
            }
        }
        return ranges;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
