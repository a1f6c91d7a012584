// Stand-in of the platform's trace span: tracing does nothing here.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
