// Stand-in of the platform's quantity field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QtyProp extends DecimalProp {
    public QtyProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
