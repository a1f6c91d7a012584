// Stand-in of the platform's Field for running the module here: a named, typed column of a RowMeta.
package kd.bos.algo;

public class Field {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
