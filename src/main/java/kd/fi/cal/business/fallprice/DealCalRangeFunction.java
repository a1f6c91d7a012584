/*
 * Works as a row mapper in a dataset pipeline. The constructor splits the division and dimension
 * column lists into one ordered set, and getRealGroupCols keeps those that the row meta holds and
 * that are not excluded. map copies each row and nulls those columns when the row's calrange id is
 * among the ranges with no entries. Call setExclusion before rows are mapped, since map reads the
 * exclusion on every row; the output meta is the input meta.
 */
package kd.fi.cal.business.fallprice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows of a calc range that has no entries hold no division or dimension values of their own: the
 * function clears those columns (all but the excluded ones) on such rows, so that grouping puts
 * the range's rows together. Other rows pass unchanged.
 */
public class DealCalRangeFunction extends MapFunction {
    private final Set<Long> emptyEntryRangeIds;
    private final Set<String> divDimCols = new LinkedHashSet<>();
    private final RowMeta rowMeta;
    private Set<String> exclusion = new HashSet<>();
    private boolean bakDivDimField = true;
    private String calDimensionStrKey = "caldimension";

    public DealCalRangeFunction(Set<Long> emptyEntryRangeIds, String divStr, String calDimensionStr, RowMeta rowMeta) {
        this.emptyEntryRangeIds = emptyEntryRangeIds == null ? new HashSet<>() : emptyEntryRangeIds;
        this.rowMeta = rowMeta;
        // The result has the same columns as the source, so the inherited source meta is set to
        // the same meta.
        this.sourceRowMeta = rowMeta;
        for (String cols : new String[] {divStr, calDimensionStr}) {
            if (cols != null) {
                // Both lists are comma-separated; blanks and empty pieces are dropped and a
                // repeated name is kept once, e.g. "org, warehouse" and "owner,,org" give org,
                // warehouse, owner.
                Arrays.stream(cols.split(",")).map(String::trim).filter(c -> !c.isEmpty()).forEach(divDimCols::add);
            }
        }
    }

    public void setExclusion(Set<String> exclusion) {
        // A null set is taken as no exclusion.
        this.exclusion = exclusion == null ? new HashSet<>() : exclusion;
    }

    public void setBakDivDimField(boolean bakDivDimField) {
        this.bakDivDimField = bakDivDimField;
    }

    public void setCalDimensionStrKey(String calDimensionStrKey) {
        this.calDimensionStrKey = calDimensionStrKey;
    }

    /** The division and dimension columns that the rows hold, less the excluded ones. */
    public Set<String> getRealGroupCols() {
        Set<String> cols = new LinkedHashSet<>();
        for (String col : divDimCols) {
            // Example: columns org, warehouse and owner, with owner excluded and the meta lacking
            // warehouse, leave only org.
            if (!exclusion.contains(col) && Arrays.asList(rowMeta.getFieldNames()).contains(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        // Without a calrange column every row passes unchanged.
        Object range = Arrays.asList(rowMeta.getFieldNames()).contains("calrange") ? row.get("calrange") : null;
        // The range value is read through its text as a long id, so it must be numeric.
        if (range != null && emptyEntryRangeIds.contains(Long.valueOf(range.toString()))) {
            for (String col : getRealGroupCols()) {
                values[rowMeta.getFieldIndex(col)] = null;
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
