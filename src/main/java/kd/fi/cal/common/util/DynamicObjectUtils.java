/*
 * Converts bills to nested maps and back. dycsToMaps walks each bill's properties and keeps the
 * named head fields and the entries that hold a named entry, while toMap recurses into entries
 * with every field; mapsToDycs makes new bills and fill writes each map into one, turning row
 * lists into new entry rows and numeric dates back into Date.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bills to plain maps and back, so that they can travel as JSON (a job's parameters): a base data
 * reference travels as its id, an entry as a list of row maps.
 */
public class DynamicObjectUtils {

    /**
     * One map per bill of the head fields named (and the entries named or holding a named one),
     * each entry a list of its rows' maps with all their fields.
     */
    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] bills, Set<String> headFields, String[] entryKeys) {
        List<Map<String, Object>> maps = new ArrayList<>(bills.length);
        List<String> entries = Arrays.asList(entryKeys);
        for (DynamicObject bill : bills) {
            // The predicate is asked once per property; a property counts when it is a named head
            // field or an entry whose entity type contains one of the entry keys, so naming a
            // sub-entry also keeps the entry above it.
            maps.add(toMap(bill, name -> headFields.contains(name) || holds(bill.getDataEntityType().getProperty(name), entries)));
        }
        return maps;
    }

    private static boolean holds(DynamicProperty entry, List<String> entries) {
        return entry.getEntryType() instanceof EntityType
                && !Collections.disjoint(((EntityType) entry.getEntryType()).getAllEntities().keySet(), entries);
    }

    /**
     * The bills of the entity back from the maps that dycsToMaps made.
     */
    public static Object[] mapsToDycs(List<Map<String, Object>> maps, String entity, Set<String> headFields, String[] entryKeys) {
        Object[] bills = new Object[maps.size()];
        for (int i = 0; i < bills.length; i++) {
            // Each map becomes a fresh object of the entity, and the array keeps the maps' order.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(bill, maps.get(i));
            bills[i] = bill;
        }
        return bills;
    }

    private static Map<String, Object> toMap(DynamicObject obj, java.util.function.Predicate<String> keep) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!keep.test(name)) {
                continue;
            }
            Object v = obj.get(name);
            // A collection becomes a list of row maps with all their fields, nested collections
            // included, which fill turns back into rows.
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, n -> true));
                }
                map.put(name, rows);
            } else {
                // A referenced object is reduced to its primary key; other values, dates included,
                // are put as they are.
                map.put(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                // Each row map goes into a new row appended to the collection and is filled by the
                // same rules.
                for (Object row : (List<Object>) v) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (v instanceof Number && type.findProperty(e.getKey()) instanceof DateTimeProp) {
                obj.set(e.getKey(), new Date(((Number) v).longValue()));
            } else {
                // Everything else, a base data id included, is set as it stands.
                obj.set(e.getKey(), v);
            }
        }
    }
}
