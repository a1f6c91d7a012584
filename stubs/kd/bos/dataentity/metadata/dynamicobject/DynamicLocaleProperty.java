// Stand-in of the platform's multi-language text property, declared in /metadata.json ("fields").
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
