// Stand-in of the platform's background thread helper: runs the task at once in this thread, so
// its result is in place when the caller goes on.
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public class MaccThreadHelper {
    public static void execute(Runnable task, MaccTaskType type, RequestContext context) {
        // In this stub the task runs at once on the calling thread, and the task type and request
        // context are ignored; the platform's helper hands the task to a background thread
        // instead.
        task.run();
    }
}
