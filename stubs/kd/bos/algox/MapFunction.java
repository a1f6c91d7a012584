// Stand-in of the platform's algox MapFunction for running the module here: DataSetX.map makes one row per row.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
