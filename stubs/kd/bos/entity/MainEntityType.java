// Stand-in of the platform's main entity type: a dynamic type with its main org field.
package kd.bos.entity;


public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
