// Stand-in of the platform's UserProp: a user reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class UserProp extends BasedataProp {
    public UserProp(String name, DynamicObjectType parent) {
        super(name, parent, null);
    }
}
