// Stand-in of the platform's user service: the current user, and a user's departments from the
// store (bos_user: entryentity rows with dpt).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Long> getUserDepartment(long userId, boolean includeParttime) {
        // The flag is ignored, so part-time departments come back even when it is false, unlike
        // the platform.
        List<Long> depts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt",
                new QFilter("id", "=", userId).toArray())) {
            if (row.getLong("entryentity.dpt") != 0L) {
                depts.add(row.getLong("entryentity.dpt"));
            }
        }
        return depts;
    }
}
