// Stand-in of the platform's LongProp: a long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
