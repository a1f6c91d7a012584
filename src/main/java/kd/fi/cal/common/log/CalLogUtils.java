/*
 * Creates business log entries and saves them to cal_businesslog. An entry is first built as a
 * CalLogInfo stamped with the current user and time, then addLog maps its fields onto a new
 * cal_businesslog object and saves it.
 */
package kd.fi.cal.common.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds and writes the module's business log (cal_businesslog).
 */
public class CalLogUtils {

    /** A log entry of the current user, now. */
    public static CalLogInfo buildCalAppLog(String bizObject, String opName, String description, Long orgId) {
        CalLogInfo info = new CalLogInfo();
        info.setBizObject(bizObject);
        info.setOpName(opName);
        info.setDescription(description);
        info.setOrgId(orgId);
        // The user comes from the request context, so building must run inside a request.
        info.setUserId(RequestContext.get().getCurrUserId());
        // The time is taken when the entry is built, so a later addLog keeps the original time.
        info.setOpTime(new Date());
        return info;
    }

    /**
     * Maps each CalLogInfo field onto its cal_businesslog field, for example description to
     * opdescription.
     */
    public static void addLog(CalLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        log.set("bizobj", info.getBizObject());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getDescription());
        log.set("org", info.getOrgId());
        log.set("user", info.getUserId());
        log.set("optime", info.getOpTime());
        // Every call saves a single entry in its own save.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
