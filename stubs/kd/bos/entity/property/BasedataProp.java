// Stand-in of the platform's base data field: a reference to another entity's row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, DynamicObjectType parent, String refEntity) {
        super(name, parent);
        setRefEntity(refEntity);
    }
}
