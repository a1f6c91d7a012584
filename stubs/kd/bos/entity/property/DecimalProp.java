// Stand-in of the platform's DecimalProp: a decimal field, zero until set.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    /** Zero until set, as the platform's number fields. */
    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
