// Stand-in of the platform's Collector for running the module here: takes the rows a GroupReduceFunction emits.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
