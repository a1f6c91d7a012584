// Stand-in of the platform's main entity type: a dynamic type with its main org field; a field is
// found on the head or on an entry; its entities (itself and its entries) and all their fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The table name behind the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** A field of the head, or else of an entry's rows. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = super.findProperty(name);
        for (DynamicProperty e : getProperties()) {
            if (p == null && e.getEntryType() != null) {
                p = e.getEntryType().findProperty(name);
            }
        }
        return p;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity and its entries by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p.getEntryType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) p.getEntryType());
            }
        }
        return all;
    }

    /** The fields of the entity and of its entries by name; the head's field wins a shared name. */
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
}
