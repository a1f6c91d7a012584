// Stand-in of the platform's user field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class UserProp extends DynamicProperty {
    public UserProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
