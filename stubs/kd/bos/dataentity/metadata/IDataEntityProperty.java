// Stand-in of the platform's entity property: a named field of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    /** The type of the values the property holds: any object unless the property says more. */
    default Class<?> getPropertyType() {
        return Object.class;
    }

    default String getAlias() {
        return getName();
    }

    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
