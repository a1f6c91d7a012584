// Stand-in of the platform's GroupReduceFunction for running the module here: GroupbyDataSet.reduceGroup hands it
// the rows of each group and keeps what it collects.
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {
    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
