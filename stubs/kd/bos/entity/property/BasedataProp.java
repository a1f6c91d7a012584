// Stand-in of the platform's BasedataProp: a base data reference field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
