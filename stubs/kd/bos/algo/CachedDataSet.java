// Stand-in of the platform's CachedDataSet for running the module here: rows kept in memory under a cache id. Each
// toDataSet gives a fresh DataSet of them; the flag changes nothing here, the rows stay until the hint's timeout.
package kd.bos.algo;

public interface CachedDataSet {
    String getCacheId();

    DataSet toDataSet(Algo algo, boolean autoRelease);
}
