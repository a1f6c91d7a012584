// Stand-in of the platform's Row for running the module here: one row of a MemDataSet; getters convert the value.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return (String) Expr.cast(get(field), "string");
    }

    @Override
    public String getString(int index) {
        return (String) Expr.cast(get(index), "string");
    }

    @Override
    public Long getLong(String field) {
        return (Long) Expr.cast(get(field), "long");
    }

    @Override
    public Long getLong(int index) {
        return (Long) Expr.cast(get(index), "long");
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) Expr.cast(get(field), "integer");
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) Expr.cast(get(index), "integer");
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) Expr.cast(get(field), "bigdecimal");
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Expr.cast(get(index), "bigdecimal");
    }

    @Override
    public Boolean getBoolean(String field) {
        return (Boolean) Expr.cast(get(field), "boolean");
    }

    @Override
    public Boolean getBoolean(int index) {
        return (Boolean) Expr.cast(get(index), "boolean");
    }

    @Override
    public Date getDate(String field) {
        return (Date) Expr.cast(get(field), "date");
    }

    @Override
    public Date getDate(int index) {
        return (Date) Expr.cast(get(index), "date");
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
