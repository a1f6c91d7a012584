// Stand-in of the platform's table value setter: fields and rows for a batch of new entry rows;
// each row is copied when added.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** A field with the values of its rows, if any are given. */
    public void addField(String field, Object... values) {
        addField(field);
    }

    public List<String> getFields() {
        return fields;
    }

    /** A row of values in the order of the fields; the values are copied. */
    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of the field in the row; null when the row holds no value for it. */
    public Object get(String field, int row) {
        int i = fields.indexOf(field);
        Object[] values = rows.get(row);
        return i < 0 || i >= values.length ? null : values[i];
    }

    public Object[] getRow(int index) {
        return rows.get(index);
    }
}
