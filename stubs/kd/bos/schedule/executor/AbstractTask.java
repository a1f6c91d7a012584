// Stand-in of the platform's scheduled task: the job client runs its execute in-process.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public boolean isSupportReSchedule() {
        return false;
    }
}
