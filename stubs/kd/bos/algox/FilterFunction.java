// Stand-in of the platform's algox FilterFunction for running the module here: DataSetX.filter keeps the rows it
// accepts, with the changes it made to them.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(RowX row);
}
