// Stand-in of the platform's DataSetOutput for running the module here: where a DataSetX writes its rows; the job
// session reads them back by the output's id.
package kd.bos.algo.output;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private static final Map<String, DataSet> WRITTEN = new ConcurrentHashMap<>();
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void write(DataSet rows) {
        WRITTEN.put(id, rows);
    }

    public static DataSet read(String id) {
        return WRITTEN.remove(id);
    }
}
