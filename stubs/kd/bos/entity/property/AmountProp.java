// Stand-in of the platform's AmountProp: an amount field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AmountProp extends DecimalProp {
    public AmountProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
