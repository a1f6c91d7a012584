// Stand-in of the platform's VarcharProp: a field of that kind, declared in /metadata.json ("fields").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {
    public VarcharProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
