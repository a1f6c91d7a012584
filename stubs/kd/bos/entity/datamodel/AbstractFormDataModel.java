// Stand-in of the platform's form data model base: batch creation of entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IBillModel {
    /** Adds one entry row per row of the setter, with its field values. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        for (int i = 0; i < setter.getCount(); i++) {
            int row = createNewEntryRow(entry);
            Object[] values = setter.getRow(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                getEntryEntity(entry).get(row).set(setter.getFields().get(f), values[f]);
            }
        }
    }

    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }
}
