// Stand-in of the platform's entity type utilities: the filter columns of an entity, one per field of its head and
// entries ("fieldName", and "entryEntity" for an entry's field).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty p : parameter.getEntityType().getProperties()) {
            if (p.getEntryType() == null) {
                columns.add(column(p.getName(), null));
                continue;
            }
            for (DynamicProperty e : p.getEntryType().getProperties()) {
                columns.add(column(e.getName(), p.getName()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String entryEntity) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("entryEntity", entryEntity);
        return column;
    }
}
