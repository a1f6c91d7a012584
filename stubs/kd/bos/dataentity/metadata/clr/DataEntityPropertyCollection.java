// Stand-in of the platform's property collection of an entity type: a list that finds by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
