// Stand-in of the platform's currency field type; the metadata file names it under "typed".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CurrencyProp extends DynamicProperty {
    public CurrencyProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
