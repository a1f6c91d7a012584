// Stand-in of the platform's main entity type: a dynamic type with its main org field; a field is
// found on the head or on an entry.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the head and of its entries (at any depth), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty p : type.getProperties()) {
            if (p.getEntryType() != null) {
                collect(p.getEntryType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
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
}
