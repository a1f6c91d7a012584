// Stand-in of the platform's date and time field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
