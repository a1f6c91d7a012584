// Stand-in of the platform's assistant data field: base data of one assistant data type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AssistantProp extends BasedataProp {
    private final Object asstTypeId;

    public AssistantProp(String name, DynamicObjectType parent, String baseEntityId, Object asstTypeId) {
        super(name, parent, baseEntityId);
        this.asstTypeId = asstTypeId;
    }

    public Object getAsstTypeId() {
        return asstTypeId;
    }
}
