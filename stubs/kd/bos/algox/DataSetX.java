// Stand-in of the platform's DataSetX for running the module here: unlike a DataSet it can be read many times, so
// each operation works on a copy of its rows and gives a new DataSetX. Rows that functions change keep the change.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final DataSet data;

    public DataSetX(DataSet data) {
        this.data = data;
    }

    /** A fresh copy of the rows, to be used up by one operation. */
    protected DataSet data() {
        return data.copy();
    }

    public RowMeta getRowMeta() {
        return data().getRowMeta();
    }

    public boolean isEmpty() {
        return data().isEmpty();
    }

    public DataSetX filter(String expression) {
        return new DataSetX(data().filter(expression));
    }

    public DataSetX filter(FilterFunction function) {
        DataSet ds = data();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(ds)) {
            if (function.test(new RowX(row))) {
                out.add(row);
            }
        }
        return new DataSetX(new MemDataSet(ds.getRowMeta(), out));
    }

    public DataSetX map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(data())) {
            out.add(function.map(new RowX(row)).values());
        }
        return new DataSetX(new MemDataSet(function.getResultRowMeta(), out));
    }

    public DataSetX flatMap(FlatMapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(data())) {
            function.flatMap(new RowX(row), r -> out.add(r.values()));
        }
        return new DataSetX(new MemDataSet(function.getResultRowMeta(), out));
    }

    public DataSetX select(String[] fields) {
        return new DataSetX(data().select(fields));
    }

    /** Appends the fields, each with its constant value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        DataSet ds = data();
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(ds)) {
            Object[] r = Arrays.copyOf(row, n + fields.length);
            System.arraycopy(values, 0, r, n, values.length);
            out.add(r);
        }
        Field[] all = Arrays.copyOf(ds.getRowMeta().getFields(), n + fields.length);
        System.arraycopy(fields, 0, all, n, fields.length);
        return new DataSetX(new MemDataSet(new RowMeta(all), out));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other);
    }

    public void output(DataSetOutput output) {
        output.write(data());
    }

    static List<Object[]> rows(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            out.add(values);
        }
        return out;
    }

    /** Group key value: equal numbers are one key whatever their scale. */
    static Object key(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    /** Groups of rows by the key fields, in first-seen order. */
    static Map<List<Object>, List<Object[]>> groups(DataSet ds, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = ds.getRowMeta().getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows(ds)) {
            List<Object> k = new ArrayList<>();
            for (int i : idx) {
                k.add(key(row[i]));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
