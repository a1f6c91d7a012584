// Stand-in of the platform's FlexProp: a flex field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
    public FlexProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
