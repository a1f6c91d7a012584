// Stand-in of the platform's algox FlatMapFunction for running the module here: DataSetX.flatMap keeps every row
// that it collects for a row.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
