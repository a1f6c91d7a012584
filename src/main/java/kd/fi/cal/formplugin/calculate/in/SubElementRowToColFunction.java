/*
 * Runs as the reduce step of a grouped dataset. The constructor derives the output layout once:
 * every source column except the sub-element and its cost, followed by one decimal column per
 * chosen number. reduce fills one output row per group in that layout. getResultRowMeta must
 * describe exactly the array that reduce emits, which is why both use the same resultMeta.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Turns the sub-element rows of one gather key into one row: the group's columns (from its first
 * row, as every sub-element row of the group carries the same entry sums) and one column per chosen
 * sub-element number holding that sub-element's summed cost (sub_actualcost), zero when absent.
 */
public class SubElementRowToColFunction extends GroupReduceFunction {
    private static final String ELEMENT = "costsubelement";
    private static final String ELEMENT_COST = "sub_actualcost";
    private final List<String> elementNumbers;
    private final RowMeta resultMeta;

    public SubElementRowToColFunction(RowMeta sourceMeta, Set<String> elementNumbers) {
        // Copying the set into a list fixes the order of the sub-element columns. indexOf in
        // reduce relies on that same order.
        this.elementNumbers = new ArrayList<>(elementNumbers);
        List<Field> fields = new ArrayList<>();
        for (Field f : sourceMeta.getFields()) {
            // Names are compared ignoring case. The sub-element and cost columns are dropped
            // because their values move into the per-number columns.
            if (!f.getName().equalsIgnoreCase(ELEMENT) && !f.getName().equalsIgnoreCase(ELEMENT_COST)) {
                fields.add(f);
            }
        }
        for (String number : this.elementNumbers) {
            // The sub-element columns come after all kept source columns and take the sub-element
            // numbers as their names.
            fields.add(new Field(number, DataType.BigDecimalType));
        }
        this.resultMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Object[] out = null;
        // Index of the first sub-element column. For example, 5 kept columns plus 3 numbers make 8
        // fields, so base is 5.
        int base = resultMeta.getFieldCount() - elementNumbers.size();
        for (Row row : rows) {
            // The first row of the group fills the kept columns by name and sets each sub-element
            // column to zero. Later rows only add costs.
            if (out == null) {
                out = new Object[resultMeta.getFieldCount()];
                for (int i = 0; i < base; i++) {
                    out[i] = row.get(resultMeta.getFields()[i].getName());
                }
                for (int i = base; i < out.length; i++) {
                    out[i] = BigDecimal.ZERO;
                }
            }
            // An unchosen number or a missing cost leaves the row out. Rows with the same number
            // add into one column.
            int at = elementNumbers.indexOf(row.getString(ELEMENT));
            BigDecimal cost = row.getBigDecimal(ELEMENT_COST);
            if (at >= 0 && cost != null) {
                out[base + at] = ((BigDecimal) out[base + at]).add(cost);
            }
        }
        // An empty group emits no row.
        if (out != null) {
            collector.collect(out);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
