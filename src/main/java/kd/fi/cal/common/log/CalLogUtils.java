package kd.fi.cal.common.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the module's operation log (bos_log: form, op, content, org, user, time).
 */
public class CalLogUtils {

    public static CalLogInfo buildCalAppLog(String formId, String opName, String content, long orgId) {
        CalLogInfo info = new CalLogInfo();
        info.setFormId(formId);
        info.setOpName(opName);
        info.setContent(content);
        info.setOrgId(orgId);
        return info;
    }

    public static void addLog(CalLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("formid", info.getFormId());
        log.set("op", info.getOpName());
        log.set("content", info.getContent());
        log.set("org", info.getOrgId());
        log.set("user", RequestContext.get().getUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
