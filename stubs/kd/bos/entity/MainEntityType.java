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

    /** The fields of the head and of the entries' rows, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            all.put(p.getName(), p);
            if (p.getEntryType() != null) {
                p.getEntryType().getProperties().forEach(e -> all.putIfAbsent(e.getName(), e));
            }
        }
        return all;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
