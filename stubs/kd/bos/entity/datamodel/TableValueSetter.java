// Stand-in of the platform's table value setter: field names and rows of values for a batch of
// new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    /** A row of values in the order of the fields; the values are copied. */
    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
