// Stand-in of the platform's dynamic entity type. Its properties follow the declared metadata
// and grow with the data that a run sets.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public DynamicProperty findProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty getProperty(String name) {
        return findProperty(name);
    }

    /** The property of that name on this type, or else on the row type of one of its entries (at any depth). */
    public DynamicProperty findField(String name) {
        DynamicProperty p = findProperty(name);
        for (DynamicProperty e : properties.values()) {
            if (p == null && e.getEntryType() != null) {
                p = e.getEntryType().findField(name);
            }
        }
        return p;
    }

    /** Declares a property made by the metadata (a base data or combo field). */
    public <T extends DynamicProperty> T addProperty(T property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        return property;
    }

    /** Returns the property of that name, adding it when the type does not hold it yet. */
    public DynamicProperty addProperty(String name) {
        return properties.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new DynamicProperty(name, this));
    }

    /** The type that holds this one as an entry; null for an entity. */
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }
}
