// Stand-in of the platform's job client: runs the job's task class at once, in this process, and
// records the task (id, name, class, status) in the store under sch_task. The parameters reach
// the task as the scheduler hands them over: through JSON.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.Store;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static String dispatch(JobInfo job) {
        String id = String.valueOf(DB.genLongId("sch_task"));
        DynamicObject task = Store.newObject("sch_task");
        task.set("id", id);
        task.set("name", job.getName());
        task.set("taskclassname", job.getTaskClassname());
        try {
            AbstractTask t = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            t.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(job.getParams())));
            task.set("status", "COMPLETED");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            task.set("status", "FAILED");
            task.set("message", e.getMessage());
        }
        Store.save(task);
        return id;
    }
}
