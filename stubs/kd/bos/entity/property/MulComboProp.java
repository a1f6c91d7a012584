// Stand-in of the platform's multiple-choice combo field: its declared items. Its value holds the
// chosen item values between commas (",a,b,").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class MulComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public MulComboProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
