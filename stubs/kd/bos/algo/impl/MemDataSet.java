// Stand-in of the platform's DataSet for running the module here: rows held in memory (List<Object[]>). Like the
// platform's, it is read once: iterating moves its cursor, and every operation runs at once on the rows not read
// yet and uses them up. copy() and isEmpty() leave them unread.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * join and union read the other side's rows by casting it to MemDataSet, so in this stub the other
 * data set must also come from this stub. Every result is a new MemDataSet; copy shares the unread
 * part of this list, and the other results get new lists.
 */
public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Each column's type follows its first non-null value; a column without one is a String column. */
    public static DataSet of(String[] fieldNames, List<Object[]> rows) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fieldNames[i], typeOf(rows, i));
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    static DataType typeOf(List<Object[]> rows, int column) {
        for (Object[] row : rows) {
            Object v = row[column];
            if (v != null) {
                if (v instanceof Long) {
                    return DataType.LongType;
                }
                if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                    return DataType.IntegerType;
                }
                if (v instanceof Number) {
                    return DataType.BigDecimalType;
                }
                if (v instanceof Boolean) {
                    return DataType.BooleanType;
                }
                return v instanceof Date ? DataType.DateType : DataType.StringType;
            }
        }
        return DataType.StringType;
    }

    static Function<String, Object> vars(RowMeta meta, Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    /** The rows not read yet; taking them uses this data set up. */
    List<Object[]> take() {
        List<Object[]> rest = rows.subList(cursor, rows.size());
        cursor = rows.size();
        return rest;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet select(String fields) {
        return select(splitTop(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        Column[] columns = columns(meta, fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = columns[i].eval(row);
            }
            out.add(values);
        }
        return new MemDataSet(meta(columns, out), out);
    }

    @Override
    public DataSet filter(String expression) {
        Expr expr = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (Expr.isTrue(expr.eval(vars(meta, row)))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (function.test(new MemRow(meta, row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr expr = Expr.parse(expression);
        int n = meta.getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            Object[] values = Arrays.copyOf(row, n + 1);
            values[n] = expr.eval(vars(meta, row));
            out.add(values);
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), n + 1);
        fields[n] = new Field(alias, typeOf(out, n));
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            out.add(function.map(new MemRow(meta, row)));
        }
        return new MemDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupbyDataSet(meta, take(), fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new MemJoinDataSet(meta, take(), other.getRowMeta(), ((MemDataSet) other).take(), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** The rows of all, matched by position under this data set's fields. */
    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(take());
        for (DataSet other : others) {
            if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("Union of " + Arrays.toString(meta.getFieldNames()) + " and "
                        + Arrays.toString(other.getRowMeta().getFieldNames()) + ": field counts differ");
            }
            out.addAll(((MemDataSet) other).take());
        }
        return new MemDataSet(meta, out);
    }

    /** Each entry is a field or expression, optionally followed by asc or desc; nulls come first. */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String text = field.trim();
            String last = text.substring(text.lastIndexOf(' ') + 1);
            boolean desc = "desc".equalsIgnoreCase(last);
            if (desc || "asc".equalsIgnoreCase(last)) {
                text = text.substring(0, text.length() - last.length()).trim();
            }
            Column column = new Column(meta, text);
            Comparator<Object[]> one = (a, b) -> Expr.order(column.eval(a), column.eval(b));
            order = order.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(take());
        out.sort(order);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : take()) {
            List<Object> key = new ArrayList<>(row.length);
            for (Object v : row) {
                key.add(Expr.key(v));
            }
            seen.putIfAbsent(key, row);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int count) {
        return limit(0, count);
    }

    @Override
    public DataSet limit(int start, int length) {
        List<Object[]> rest = take();
        int from = Math.min(start, rest.size());
        return new MemDataSet(meta, new ArrayList<>(rest.subList(from, Math.min(from + length, rest.size()))));
    }

    /** The number of non-null values of the field, or of different ones. */
    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : take()) {
            if (row[i] != null && (!distinct || seen.add(Expr.key(row[i])))) {
                n++;
            }
        }
        return n;
    }

    /** One data set per expression, holding the rows that it is the first to accept; then, if asked, the rest. */
    @Override
    public DataSet[] splitByFilter(String[] expressions, boolean withOthers) {
        Expr[] exprs = new Expr[expressions.length];
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i <= expressions.length; i++) {
            parts.add(new ArrayList<>());
            if (i < expressions.length) {
                exprs[i] = Expr.parse(expressions[i]);
            }
        }
        for (Object[] row : take()) {
            int k = 0;
            while (k < exprs.length && !Expr.isTrue(exprs[k].eval(vars(meta, row)))) {
                k++;
            }
            parts.get(k).add(row);
        }
        DataSet[] out = new DataSet[expressions.length + (withOthers ? 1 : 0)];
        for (int i = 0; i < out.length; i++) {
            out[i] = new MemDataSet(meta, parts.get(i));
        }
        return out;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return MemCachedDataSet.put(meta, new ArrayList<>(take()), hint);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    static Column[] columns(RowMeta meta, String[] items) {
        Column[] columns = new Column[items.length];
        for (int i = 0; i < items.length; i++) {
            columns[i] = new Column(meta, items[i]);
        }
        return columns;
    }

    /** Fields for computed columns: a plain field keeps its type, an expression takes its values' type. */
    static RowMeta meta(Column[] columns, List<Object[]> rows) {
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            DataType type = columns[i].type != null ? columns[i].type : typeOf(rows, i);
            fields[i] = new Field(columns[i].name, type);
        }
        return new RowMeta(fields);
    }

    /** Splits "a, b as c, concat(x, y) as d" at the commas outside parentheses and quotes. */
    static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    /** One selected column: "field", "field as alias" or "expression as alias". */
    static final class Column {
        final String name;
        final DataType type;
        private final RowMeta meta;
        private final int index;
        private final Expr expr;

        Column(RowMeta meta, String item) {
            String text = item.trim();
            String alias = text;
            int depth = 0;
            boolean quoted = false;
            for (int i = 0; i + 3 < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && (c == '(' || c == ')')) {
                    depth += c == '(' ? 1 : -1;
                } else if (!quoted && depth == 0 && Character.isWhitespace(c)
                        && text.regionMatches(true, i + 1, "as", 0, 2) && Character.isWhitespace(text.charAt(i + 3))) {
                    alias = text.substring(i + 3).trim();
                    text = text.substring(0, i).trim();
                    break;
                }
            }
            this.meta = meta;
            this.name = alias;
            int found = -1;
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length && found < 0; i++) {
                found = names[i].equalsIgnoreCase(text) ? i : -1;
            }
            this.index = found;
            this.expr = found < 0 ? Expr.parse(text) : null;
            this.type = found < 0 ? null : meta.getFields()[found].getDataType();
        }

        /** The value in a row; a missing row (the unmatched side of a left join) gives null. */
        Object eval(Object[] row) {
            if (row == null) {
                return null;
            }
            return index >= 0 ? row[index] : expr.eval(vars(meta, row));
        }
    }
}
