// Stand-in of the platform's main entity type: a dynamic type with its main org field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The table name behind the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
