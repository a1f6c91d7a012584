// Stand-in of the platform's AlgoContext for running the module here. Rows live on the heap, so closing it has
// nothing to release.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {
    @Override
    void close();
}
