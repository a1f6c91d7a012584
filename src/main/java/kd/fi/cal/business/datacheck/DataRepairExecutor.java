/*
 * Picks the check class by name, builds it through its no-argument constructor and hands it the
 * faulty objects to repair. A blank name falls back to DataEntityDataCheck, whose repair does
 * nothing.
 */
package kd.fi.cal.business.datacheck;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.cal.business.datacheck.item.DataEntityDataCheck;

/**
 * Repairs the faulty objects of a check through the check item's class, named in its data (the
 * base entity check when none is named).
 */
public class DataRepairExecutor {

    public void repairErrorData(String pluginClass, List<ExceptionObj> objs) {
        String className = pluginClass == null || pluginClass.trim().isEmpty() ? DataEntityDataCheck.class.getName() : pluginClass.trim();
        DataEntityDataCheck check;
        try {
            // The named class must exist, have a no-argument constructor and extend
            // DataEntityDataCheck; otherwise the call fails with a KDBizException that names the
            // class.
            check = (DataEntityDataCheck) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("class not find : " + className);
        }
        check.repair(objs);
    }
}
