// Stand-in of the platform's IntegerProp: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
