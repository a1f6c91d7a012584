// Stand-in of the platform's DecimalProp: a decimal field; an entry cell is zero until set.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    /** A cell of an entry row holds zero until set, as the entry grid shows it; a head field nothing. */
    @Override
    public Object getDefaultValue() {
        return getParent() instanceof kd.bos.entity.EntryType ? java.math.BigDecimal.ZERO : null;
    }
}
