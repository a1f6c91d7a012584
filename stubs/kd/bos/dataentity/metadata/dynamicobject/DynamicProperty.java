// Stand-in of the platform's dynamic property: a plain field, a base data reference (refEntity)
// or an entry (entryType).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;
    private String refEntity;
    private DynamicObjectType entryType;
    private String displayName;
    private Object defaultValue;

    public DynamicProperty(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public String getAlias() {
        return name;
    }

    /** The caption of the field: its declared one, or else its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName != null ? displayName : name);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The value an unset field reads as: its declared default; a check box (BooleanProp) reads false. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
