// Stand-in of the platform's UnitProp: a unit reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class UnitProp extends BasedataProp {
    public UnitProp(String name, DynamicObjectType parent) {
        super(name, parent, null);
    }
}
