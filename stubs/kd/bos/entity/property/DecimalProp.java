// Stand-in of the platform's DecimalProp: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
