// Stand-in of the platform's algox Collector for running the module here: takes the rows a function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
