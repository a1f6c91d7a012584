// Stand-in of the platform's RowX for running the module here: one row of a DataSetX, read and written by index.
package kd.bos.algox;

import java.math.BigDecimal;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }
}
