// Stand-in of the platform's background thread pool of management accounting: in one process the task runs at once
// on the caller's thread, under the request context handed in; its failure stays with the task, as on a pool.
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public class MaccThreadHelper {
    public static void execute(Runnable task, MaccTaskType type, RequestContext context) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("INFO " + type + ": background task failed: " + e.getMessage());
        }
    }
}
