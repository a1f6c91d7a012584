// Stand-in of the platform's value item of a combo field: value and name.
package kd.bos.entity;

public class ValueMapItem {
    private final String value;
    private final String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
