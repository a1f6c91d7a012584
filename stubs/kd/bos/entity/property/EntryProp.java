// Stand-in of the platform's entry field: a collection of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, DynamicObjectType parent, DynamicObjectType rowType) {
        super(name, parent);
        setEntryType(rowType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getEntryType();
    }
}
