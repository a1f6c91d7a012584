// Stand-in of the platform's algox GroupReduceFunction for running the module here: reduceGroup hands it the rows
// of each group and keeps what it collects.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
