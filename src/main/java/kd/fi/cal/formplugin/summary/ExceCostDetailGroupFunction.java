/*
 * A group-reduce step of an algox pipeline. For each group it emits one row of the same layout,
 * summing three amount columns and recording every input row's ids and amounts in a JSON text
 * column. getResultRowMeta returns the input meta unchanged, so the input must already contain
 * balanceids_tag_tmp.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Joins the cost element rows of one balance dimension into one row: the period-end quantity,
 * cost and margin are summed, balanceids_tag_tmp lists every element row as
 * "balanceId#elementId#subElementId#qty#amount" (JSON), and the other columns keep the last row's
 * values.
 */
public class ExceCostDetailGroupFunction extends GroupReduceFunction {
    private final RowMeta rowMeta;

    public ExceCostDetailGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Indexes are looked up once per group. The meta must hold periodendqty,
        // periodendactualcost, margin and balanceids_tag_tmp, since the output writes into all
        // four.
        int qtyIdx = rowMeta.getFieldIndex("periodendqty");
        int amtIdx = rowMeta.getFieldIndex("periodendactualcost");
        int marginIdx = rowMeta.getFieldIndex("margin");
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal margin = BigDecimal.ZERO;
        List<String> parts = new ArrayList<>();
        Object[] out = null;
        for (RowX row : rows) {
            // Each row's values are cloned and overwrite out, so columns that are not summed end
            // up with the last row's values, and the input rows are never changed.
            out = row.values().clone();
            // Null quantities, costs and margins count as zero, both in the sums and in the tag
            // text.
            BigDecimal rowQty = nz(row.getBigDecimal(qtyIdx));
            BigDecimal rowAmt = nz(row.getBigDecimal(amtIdx));
            qty = qty.add(rowQty);
            amt = amt.add(rowAmt);
            margin = margin.add(nz(row.getBigDecimal(marginIdx)));
            // Example: rows (id 1, qty 2, cost 10) and (id 2, qty 3, cost 15) of element 11 with a
            // null sub-element give qty 5, cost 25 and tag ["1#11##2#10","2#11##3#15"].
            // toPlainString keeps amounts out of exponent form.
            parts.add(value(row, "id") + "#" + value(row, "costelement") + "#" + value(row, "costsubelement") + "#"
                    + rowQty.toPlainString() + "#" + rowAmt.toPlainString());
        }
        // An empty group leaves out null, and nothing is collected.
        if (out == null) {
            return;
        }
        out[qtyIdx] = qty;
        out[amtIdx] = amt;
        out[marginIdx] = margin;
        out[rowMeta.getFieldIndex("balanceids_tag_tmp")] = JSONObject.toJSONString(parts);
        collector.collect(new RowX(out));
    }

    /**
     * Returns the field's value, or an empty string when the meta has no field of that name
     * (compared ignoring case) or the value is null.
     */
    private Object value(RowX row, String field) {
        for (String name : rowMeta.getFieldNames()) {
            if (name.equalsIgnoreCase(field)) {
                Object v = row.get(rowMeta.getFieldIndex(field));
                return v == null ? "" : v;
            }
        }
        return "";
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
