// Stand-in of the platform's base data field: a reference to rows of its base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, DynamicObjectType parent, String baseEntityId) {
        super(name, parent);
        setRefEntity(baseEntityId);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
