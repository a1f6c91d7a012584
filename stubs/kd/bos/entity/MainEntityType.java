// Stand-in of the platform's main entity type: a dynamic type with its main org field; a field is
// found on the head or on an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the head and of its entries, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** The table name behind the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** A field of the head, or else of an entry's rows. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = super.findProperty(name);
        for (DynamicProperty e : getProperties()) {
            if (p == null && e.getEntryType() != null) {
                p = e.getEntryType().findProperty(name);
            }
        }
        return p;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** A copy whose head and entry types can take new properties without changing this one. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setMainOrg(mainOrg);
        copyInto(copy);
        return copy;
    }
}
