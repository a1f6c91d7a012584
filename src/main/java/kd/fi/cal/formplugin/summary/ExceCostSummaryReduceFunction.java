/*
 * For each group this stage copies every row and takes the calc dimension id from the first row
 * that has one. It looks up that dimension's comma-separated field list in the map passed in. It
 * then emits each row again with one extra string column holding those fields' values.
 */
package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * First stage of the grouped query: within one group of the divide basis, gives every balance row
 * its calc dimension value (caldimensionvalue), the values of the fields that the group's calc
 * dimension (cal_bd_caldimension, by the rows' caldimension id) names, joined with "#". The
 * second stage groups on it. The rows are kept one by one with all their fields.
 */
public class ExceCostSummaryReduceFunction extends GroupReduceFunction {
    private final RowMeta rowMeta;
    private final RowMeta resultMeta;
    private final Map<Long, String> calDimension;

    public ExceCostSummaryReduceFunction(RowMeta rowMeta, Map<Long, String> calDimension) {
        this.rowMeta = rowMeta;
        this.calDimension = calDimension;
        // The new column is appended last, so every input field keeps its index in the output.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field("caldimensionvalue", DataType.StringType);
        this.resultMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int dimIdx = rowMeta.getFieldIndex("caldimension");
        Long dimension = null;
        // Rows are buffered as copies because every row needs the dimension id, which is only
        // settled after the whole group has been read.
        List<RowX> buffered = new ArrayList<>();
        for (RowX row : rows) {
            buffered.add(new RowX(row.values().clone()));
            dimension = dimension != null ? dimension : row.getLong(dimIdx);
        }
        // With no dimension id, 0 is looked up. An id missing from the map leaves dimFields null,
        // and every row then gets an empty value.
        String dimFields = calDimension.get(dimension == null ? 0L : dimension);
        for (RowX row : buffered) {
            StringBuilder value = new StringBuilder();
            // Empty names, such as one between two commas, are skipped. Names are not trimmed, so
            // " lot" is looked up with its space.
            for (String field : dimFields == null ? new String[0] : dimFields.split(",")) {
                if (!field.isEmpty()) {
                    // Each value is followed by "#", and a null value prints as "null". For
                    // example, fields "material,lot" with values 101 and "L1" give "101#L1#".
                    value.append(row.get(rowMeta.getFieldIndex(field))).append('#');
                }
            }
            // Copying into a longer array keeps the original values in place and leaves the last
            // slot for the new value.
            Object[] out = Arrays.copyOf(row.values(), resultMeta.getFieldCount());
            out[out.length - 1] = value.toString();
            collector.collect(new RowX(out));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
