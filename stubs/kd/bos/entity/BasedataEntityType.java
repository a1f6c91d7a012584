// Stand-in of the platform's base data entity type: a main entity type with the field that names
// its rows (metadata "nameProperty").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private final String nameProperty;

    public BasedataEntityType(String name, String nameProperty) {
        super(name);
        this.nameProperty = nameProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
