// Stand-in of the platform's GroupbyDataSet for running the module here: groups the rows in memory by the key
// fields (null keys form a group), in first-seen order, and adds one column per aggregate asked for.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * finish and reduceGroup both regroup the same rows each time they are called, and aggregates
 * added by sum, max, min or maxP stay registered. A sum over an expression is typed Long only when
 * every non-null value is whole.
 */
final class MemGroupbyDataSet implements GroupbyDataSet {
    private record Aggregate(String kind, MemDataSet.Column value, String name, int[] picks) {
    }

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Aggregate> aggregates = new ArrayList<>();

    MemGroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keyFields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = new int[keyFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(keyFields[i]);
        }
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    @Override
    public GroupbyDataSet sum(String expression, String alias) {
        aggregates.add(new Aggregate("sum", new MemDataSet.Column(meta, expression), alias, new int[0]));
        return this;
    }

    @Override
    public GroupbyDataSet max(String field) {
        aggregates.add(new Aggregate("max", new MemDataSet.Column(meta, field), field, new int[0]));
        return this;
    }

    @Override
    public GroupbyDataSet min(String field) {
        aggregates.add(new Aggregate("min", new MemDataSet.Column(meta, field), field, new int[0]));
        return this;
    }

    /** The max of the field, with the pick fields' values taken from the row that holds it. */
    @Override
    public GroupbyDataSet maxP(String field, String... pickFields) {
        int[] picks = new int[pickFields.length];
        for (int i = 0; i < picks.length; i++) {
            picks[i] = meta.getFieldIndex(pickFields[i]);
        }
        aggregates.add(new Aggregate("maxp", new MemDataSet.Column(meta, field), field, picks));
        return this;
    }

    /** Key fields, then each aggregate's column (and maxP's pick fields). */
    @Override
    public DataSet finish() {
        Field[] source = meta.getFields();
        List<Field> fields = new ArrayList<>();
        for (int k : keys) {
            fields.add(new Field(source[k].getName(), source[k].getDataType()));
        }
        for (Aggregate a : aggregates) {
            fields.add(new Field(a.name, "sum".equals(a.kind) ? sumType(a) : a.value.type));
            for (int p : a.picks) {
                fields.add(new Field(source[p].getName(), source[p].getDataType()));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] values = new Object[fields.size()];
            int i = 0;
            for (int k : keys) {
                values[i++] = group.get(0)[k];
            }
            for (Aggregate a : aggregates) {
                BigDecimal total = null;
                Object best = null;
                Object[] bestRow = null;
                for (Object[] row : group) {
                    Object v = a.value.eval(row);
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(a.kind)) {
                        total = total == null ? Expr.decimal(v) : total.add(Expr.decimal(v));
                    } else if (best == null || Expr.compare(v, best) * ("min".equals(a.kind) ? -1 : 1) > 0) {
                        best = v;
                        bestRow = row;
                    }
                }
                if ("sum".equals(a.kind)) {
                    boolean whole = fields.get(i).getDataType() == DataType.LongType;
                    values[i++] = total == null || !whole ? total : Long.valueOf(total.longValue());
                } else {
                    values[i++] = best;
                }
                for (int p : a.picks) {
                    values[i++] = bestRow == null ? null : bestRow[p];
                }
            }
            out.add(values);
        }
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getDataType() == null) {
                fields.get(i).setDataType(MemDataSet.typeOf(out, i));
            }
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    /** A sum is decimal over a decimal field, Long over a whole-number field; over an expression, by its values. */
    private DataType sumType(Aggregate a) {
        if (a.value.type == DataType.LongType || a.value.type == DataType.IntegerType) {
            return DataType.LongType;
        }
        if (a.value.type == null) {
            for (Object[] row : rows) {
                Object v = a.value.eval(row);
                if (v != null && !Expr.integral(v)) {
                    return DataType.BigDecimalType;
                }
            }
            return DataType.LongType;
        }
        return DataType.BigDecimalType;
    }

    @Override
    public DataSet reduceGroup(GroupReduceFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            List<Row> groupRows = new ArrayList<>(group.size());
            for (Object[] row : group) {
                groupRows.add(new MemRow(meta, row));
            }
            function.reduce(groupRows, out::add);
        }
        return new MemDataSet(function.getResultRowMeta(), out);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Expr.key(row[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
