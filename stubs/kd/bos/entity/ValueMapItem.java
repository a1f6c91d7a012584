// Stand-in of the platform's combo item of a field's metadata: its value.
package kd.bos.entity;

public class ValueMapItem {
    private final String value;

    public ValueMapItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
