// Stand-in of the platform's Algo input for running the module here: a source that Algo.createDataSet reads.
package kd.bos.algo;

public interface Input {
    DataSet read();
}
