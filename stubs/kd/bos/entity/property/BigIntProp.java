// Stand-in of the platform's BigIntProp: a big integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
    public BigIntProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
