// Stand-in of the platform's job client: a dispatched job's task class runs at once in-process with the job's
// parameters. As on the platform, the dispatcher does not see the task's failure; it is kept with the job's name.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final Map<String, RuntimeException> FAILURES = new LinkedHashMap<>();

    public static String dispatch(JobInfo job) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            FAILURES.put(job.getName(), e);
        }
        return job.getName();
    }

    /** The failures of the jobs run so far, by job name. */
    public static Map<String, RuntimeException> getFailures() {
        return FAILURES;
    }
}
