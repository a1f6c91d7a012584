package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonSettingHelper {
    // 存货核算设置的唯一记录
    private static final long SETTING_ID = 683799445774680063L;

    /**
     * The module's settings record (cal_setting); an empty one while none is saved.
     */
    public static DynamicObject getSettingObj() {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(SETTING_ID, "cal_setting");
        return setting != null ? setting : BusinessDataServiceHelper.newDynamicObject("cal_setting");
    }
}
