// Stand-in of the platform's application parameters: read from the store (entity bos_appparam:
// appid, org, key, value); a parameter nobody set is null.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject p = BusinessDataServiceHelper.loadSingle("bos_appparam", "value",
                new QFilter[] {new QFilter("appid", "=", param.getAppId()).and("org", "=", param.getOrgId()).and("key", "=", key)});
        return p == null ? null : p.get("value");
    }
}
