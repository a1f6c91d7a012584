// Stand-in of the platform's unit of measure field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class UnitProp extends DynamicProperty {
    public UnitProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
