// Stand-in of the platform's combo field: a value out of its declared combo items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
