// Stand-in of the platform's TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
