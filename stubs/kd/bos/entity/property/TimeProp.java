// Stand-in of the platform's time field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {
    public TimeProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
