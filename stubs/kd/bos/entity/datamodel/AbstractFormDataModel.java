// Stand-in of the platform's form data model base: it adds entry rows in a batch from a table value setter.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one row per row of the setter, each field set to its value (a base data field by its id). */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entry);
            DynamicObject row = getEntryEntity(entry).get(rows[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
        }
        return rows;
    }
}
