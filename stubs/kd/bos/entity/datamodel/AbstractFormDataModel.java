// Stand-in of the platform's form data model base: batch entry rows on top of the data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IBillModel {
    /** Adds a row to the entry per row of the setter, with its values, telling no plug-in. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size(); i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }

    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }
}
