// Stand-in of the platform's form data model base: it adds entry rows from a table of values.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of the table, setting each of its fields. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        for (int r = 0; r < values.getCount(); r++) {
            int row = createNewEntryRow(entry);
            for (String field : values.getFields()) {
                setValue(field, values.get(field, r), row);
            }
        }
    }
}
