/*
 * Stores a FilterGrid's condition as text and restores it. getFilterTextByControl serialises the
 * grid's current FilterCondition to JSON, and setFilterControlValue deserialises such JSON back
 * onto the grid. setFilterControlType sets the entity and the list of columns that a condition's
 * fields are chosen from.
 */
package kd.fi.cal.formplugin.settleparam.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * Keeps a filter grid's condition as JSON text and puts it back.
 */
public class FilterGridUtils {

    /** The condition the grid holds, as JSON text. */
    public static String getFilterTextByControl(FilterGrid filterGrid) {
        return SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition());
    }

    /** Points the grid at the entity and offers its fields, an entry's as "entry.field". */
    public static void setFilterControlType(FilterGrid filterGrid, String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> columns = new ArrayList<>();
        for (DynamicProperty p : entityType.getProperties()) {
            // Header fields are listed by their own name. An entry property (one with an entry
            // type) is not offered itself but is expanded into one column per entry field, so
            // entry "entryentity" with field "material" gives "entryentity.material".
            if (p.getEntryType() == null) {
                columns.add(p.getName());
            } else {
                for (DynamicProperty f : p.getEntryType().getProperties()) {
                    columns.add(p.getName() + "." + f.getName());
                }
            }
        }
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.setFilterColumns(columns);
    }

    /** Puts the condition kept as JSON text back on the grid. */
    public static void setFilterControlValue(FilterGrid filterGrid, String filterText) {
        // The text must be JSON of a FilterCondition, as getFilterTextByControl writes it.
        filterGrid.SetValue(SerializationUtils.fromJsonString(filterText, FilterCondition.class));
    }
}
