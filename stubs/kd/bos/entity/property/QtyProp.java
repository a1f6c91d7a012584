// Stand-in of the platform's QtyProp: a quantity field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QtyProp extends DecimalProp {
    public QtyProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
