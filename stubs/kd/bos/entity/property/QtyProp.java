// Stand-in of the platform's QtyProp: a field of that kind, declared in /metadata.json ("fields").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QtyProp extends DecimalProp {
    public QtyProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
