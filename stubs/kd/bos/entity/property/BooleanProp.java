// Stand-in of the platform's BooleanProp: a check box field, false until set.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
