// Stand-in of the platform's multiple-choice combo field: its value holds the chosen item values
// between commas (",a,b,").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
