package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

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

    /**
     * The entity numbers that a multi-select business object field of the settings holds (for
     * example purbiztype): each row's fbasedataid number. The set may be added to.
     */
    public static Set<String> getBizEntityNumbers(String key) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(key)) {
            DynamicObject bizObject = row.getDynamicObject("fbasedataid");
            if (bizObject != null) {
                numbers.add(bizObject.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * The business objects that data checks may check (the settings' checkobject rows), by
     * entity number.
     */
    public static Set<String> getCheckObject() {
        return getBizEntityNumbers("checkobject");
    }
}
