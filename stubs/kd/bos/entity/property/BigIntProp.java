// Stand-in of the platform's big integer field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
    public BigIntProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
