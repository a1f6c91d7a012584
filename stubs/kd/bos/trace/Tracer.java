// Stand-in of the platform's tracer: tracing does nothing here.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
