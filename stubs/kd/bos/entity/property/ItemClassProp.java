// Stand-in of the platform's ItemClassProp: a reference whose entity is chosen by a type field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    public ItemClassProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
