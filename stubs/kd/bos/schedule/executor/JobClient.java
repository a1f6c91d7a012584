// Stand-in of the platform's job client: runs the job's task class at once, in this process, and
// records the task (id, name, class, status) in the store under sch_task. The parameters reach
// the task as the scheduler hands them over: numbers keep their type (a small id stays a Long),
// lists are copied value by value, and the rest (a bean, a date) arrives as its JSON.
package kd.bos.schedule.executor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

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
            Map<String, Object> params = job.getParams() == null ? null : new HashMap<>(job.getParams());
            if (params != null) {
                params.replaceAll((key, value) -> handOver(value));
            }
            t.execute(RequestContext.get(), params);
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

    private static Object handOver(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(JobClient::handOver).collect(Collectors.toList());
        }
        return value instanceof Number || value instanceof String ? value : JSON.parse(JSON.toJSONString(value));
    }
}
