// Stand-in of the platform's CurrencyProp: a currency reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp(String name, DynamicObjectType parent) {
        super(name, parent, null);
    }
}
