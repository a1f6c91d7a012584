// Stand-in of the platform's JoinDataSet for running the module here: a hash join in memory on the on() field pairs.
// A null key matches nothing; a left join keeps unmatched left rows with null right values.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

final class MemJoinDataSet implements JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> left;
    private final RowMeta rightMeta;
    private final List<Object[]> right;
    private final boolean keepUnmatched;
    private final List<int[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    MemJoinDataSet(RowMeta leftMeta, List<Object[]> left, RowMeta rightMeta, List<Object[]> right, JoinType type) {
        this.leftMeta = leftMeta;
        this.left = left;
        this.rightMeta = rightMeta;
        this.right = right;
        this.keepUnmatched = type == JoinType.LEFT;
        this.leftFields = leftMeta.getFieldNames();
        this.rightFields = rightMeta.getFieldNames();
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[] {leftMeta.getFieldIndex(leftField), rightMeta.getFieldIndex(rightField)});
        return this;
    }

    /** Each side's fields or expressions ("x as y"), read on that side's row. */
    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    @Override
    public DataSet finish() {
        MemDataSet.Column[] leftColumns = MemDataSet.columns(leftMeta, leftFields);
        MemDataSet.Column[] rightColumns = MemDataSet.columns(rightMeta, rightFields);
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right) {
            List<Object> key = key(row, 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : left) {
            List<Object> key = key(row, 0);
            List<Object[]> matches = key == null ? List.of() : index.getOrDefault(key, List.of());
            if (matches.isEmpty() && keepUnmatched) {
                out.add(joined(leftColumns, row, rightColumns, null));
            }
            for (Object[] match : matches) {
                out.add(joined(leftColumns, row, rightColumns, match));
            }
        }
        MemDataSet.Column[] columns = new MemDataSet.Column[leftColumns.length + rightColumns.length];
        System.arraycopy(leftColumns, 0, columns, 0, leftColumns.length);
        System.arraycopy(rightColumns, 0, columns, leftColumns.length, rightColumns.length);
        return new MemDataSet(MemDataSet.meta(columns, out), out);
    }

    private List<Object> key(Object[] row, int side) {
        List<Object> key = new ArrayList<>(on.size());
        for (int[] pair : on) {
            Object v = row[pair[side]];
            if (v == null) {
                return null;
            }
            key.add(Expr.key(v));
        }
        return key;
    }

    private static Object[] joined(MemDataSet.Column[] leftColumns, Object[] leftRow, MemDataSet.Column[] rightColumns,
            Object[] rightRow) {
        Object[] values = new Object[leftColumns.length + rightColumns.length];
        for (int i = 0; i < leftColumns.length; i++) {
            values[i] = leftColumns[i].eval(leftRow);
        }
        for (int i = 0; i < rightColumns.length; i++) {
            values[leftColumns.length + i] = rightColumns[i].eval(rightRow);
        }
        return values;
    }
}
