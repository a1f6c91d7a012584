// Stand-in of the platform's entity type utility: the filter columns of an entity type, one map per
// field (fieldName, caption, entryEntity: the entry that holds it, or empty on the header).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (EntityType type : parameter.getEntityType().getAllEntities().values()) {
            String entry = type == parameter.getEntityType() ? "" : type.getName();
            for (DynamicProperty p : type.getProperties()) {
                if (p.getEntryType() == null) {
                    Map<String, Object> col = new HashMap<>();
                    col.put("fieldName", entry.isEmpty() ? p.getName() : entry + "." + p.getName());
                    col.put("caption", p.getDisplayName().getLocaleValue());
                    col.put("entryEntity", entry);
                    cols.add(col);
                }
            }
        }
        return cols;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return createFilterColumns(new GetFilterFieldsParameter(type));
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withAlias) {
        return createFilterColumns(new GetFilterFieldsParameter(type));
    }
}
