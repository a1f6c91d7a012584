// Stand-in of the platform's job client: dispatch runs the job's task class in-process, at once,
// with the job's parameters, and keeps each job with how it ended where a run can read it.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final List<JobInfo> JOBS = new ArrayList<>();
    private static final Map<String, String> FAILURES = new LinkedHashMap<>();

    /** Runs the task and returns the job's id; a task's failure is kept, not thrown at the caller. */
    public static String dispatch(JobInfo job) {
        String id = String.valueOf(JOBS.size() + 1);
        job.setId(id);
        JOBS.add(job);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (KDException e) {
            FAILURES.put(id, e.getMessage());
        }
        return id;
    }

    /** The jobs dispatched since the last clear. */
    public static List<JobInfo> getJobs() {
        return JOBS;
    }

    /** The message of each job whose task failed, by job id. */
    public static Map<String, String> getFailures() {
        return FAILURES;
    }

    public static void clear() {
        JOBS.clear();
        FAILURES.clear();
    }
}
