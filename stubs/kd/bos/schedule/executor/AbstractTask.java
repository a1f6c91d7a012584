// Stand-in of the platform's scheduled task base: JobClient runs execute in-process with the job's
// parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public boolean isSupportReSchedule() {
        return false;
    }
}
