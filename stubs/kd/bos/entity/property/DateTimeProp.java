// Stand-in of the platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    public Class<?> getPropertyType() {
        return java.util.Date.class;
    }
}
