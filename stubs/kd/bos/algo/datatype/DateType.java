// Stand-in of the platform's date column type for running the module here (DataType.DateType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date");
    }
}
