// Stand-in of the platform's entity type: a dynamic type that lists its entries and all fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** This type and the row types of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p.getEntryType() instanceof EntityType) {
                all.putAll(((EntityType) p.getEntryType()).getAllEntities());
            }
        }
        return all;
    }

    /** The fields of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (DynamicProperty p : type.getProperties()) {
                if (p.getEntryType() == null) {
                    all.putIfAbsent(p.getName(), p);
                }
            }
        }
        return all;
    }

    /** Puts this type's properties into the copy; each entry gets a copy of its row type. */
    protected void copyInto(EntityType copy) {
        for (DynamicProperty p : getProperties()) {
            if (p.getEntryType() instanceof EntityType) {
                EntityType rows = new EntryType(p.getEntryType().getName());
                ((EntityType) p.getEntryType()).copyInto(rows);
                copy.addProperty(p.getName()).setEntryType(rows);
            } else {
                copy.addProperty(p);
            }
        }
    }
}
