// Stand-in of the platform's list field: a field that a list loads for its rows.
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
