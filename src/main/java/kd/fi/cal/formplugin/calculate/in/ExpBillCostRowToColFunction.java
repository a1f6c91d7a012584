/*
 * A group-reduce step over a dataset grouped by cost record entry. The constructor builds the
 * output layout once: the source columns without the three sub-element columns, then a cost and a
 * unit cost column per number. reduce then fills one output row per group in that layout.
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
 * Turns the sub-element rows of one cost record entry into one row: the entry's columns (from its
 * first row) and, per chosen sub-element number, its cost (column "number") and unit cost (column
 * "number_unitcost"), zero when the entry has no row of it.
 */
public class ExpBillCostRowToColFunction extends GroupReduceFunction {
    private static final String ELEMENT = "costsubelement";
    private static final Set<String> ELEMENT_COLS = Set.of(ELEMENT, "sub_actualcost", "sub_unitactualcost");
    private final List<String> elementNumbers;
    private final RowMeta resultMeta;

    public ExpBillCostRowToColFunction(RowMeta sourceMeta, Set<String> elementNumbers) {
        // Copied into a list so that each number keeps a fixed position; the columns follow the
        // set's iteration order.
        this.elementNumbers = new ArrayList<>(elementNumbers);
        List<Field> fields = new ArrayList<>();
        for (Field f : sourceMeta.getFields()) {
            // Compared in lower case, so the sub-element columns are dropped whatever their case.
            if (!ELEMENT_COLS.contains(f.getName().toLowerCase())) {
                fields.add(f);
            }
        }
        for (String number : this.elementNumbers) {
            fields.add(new Field(number, DataType.BigDecimalType));
            fields.add(new Field(number + "_unitcost", DataType.BigDecimalType));
        }
        this.resultMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Object[] out = null;
        // The columns before base are the kept source columns; each number then owns two slots.
        int base = resultMeta.getFieldCount() - 2 * elementNumbers.size();
        for (Row row : rows) {
            if (out == null) {
                out = new Object[resultMeta.getFieldCount()];
                // The entry's columns are read by name from the group's first row.
                for (int i = 0; i < base; i++) {
                    out[i] = row.get(resultMeta.getFields()[i].getName());
                }
                for (int i = base; i < out.length; i++) {
                    out[i] = BigDecimal.ZERO;
                }
            }
            // A row whose sub-element is not among the chosen numbers is skipped.
            int at = elementNumbers.indexOf(row.getString(ELEMENT));
            if (at >= 0) {
                BigDecimal cost = row.getBigDecimal("sub_actualcost");
                BigDecimal unitCost = row.getBigDecimal("sub_unitactualcost");
                // Costs add up while a unit cost is overwritten: two rows of one number with costs
                // 10 and 5 and unit costs 2 and 1 leave 15 and 1.
                out[base + 2 * at] = ((BigDecimal) out[base + 2 * at]).add(cost == null ? BigDecimal.ZERO : cost);
                out[base + 2 * at + 1] = unitCost == null ? BigDecimal.ZERO : unitCost;
            }
        }
        // An empty group collects nothing.
        if (out != null) {
            collector.collect(out);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
