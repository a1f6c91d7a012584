// Stand-in of the platform's FilterFunction for running the module here: DataSet.filter keeps the rows it accepts.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(Row row);
}
