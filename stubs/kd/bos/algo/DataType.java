// Stand-in of the platform's DataType for running the module here: the type of a DataSet column.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
