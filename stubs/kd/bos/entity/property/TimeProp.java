// Stand-in of the platform's TimeProp: a time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {
    public TimeProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
