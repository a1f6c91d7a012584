// Stand-in of the platform's MapFunction for running the module here: DataSet.map makes one output row per row.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
