package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgHelper {

    /**
     * Whether the accounting org is a leaf of the accounting system: none of the business units it
     * accounts for, other than itself, is an accounting org of the system.
     */
    public static Boolean isOrgLeafNode(long calOrgId, long calSysId) {
        Set<Long> units = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calOrgId, calSysId, false);
        units.remove(calOrgId);
        return AccountingSysHelper.getCalOrgs(calSysId, units).isEmpty();
    }

    /**
     * The storage org units an accounting org keeps books for: the units paired with it in the
     * enabled accounting systems.
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        Set<Long> units = new LinkedHashSet<>();
        for (DynamicObject pair : AccountingSysHelper.getAccountingSysColls(Collections.singleton(calOrgId), null)) {
            units.add(pair.getLong("ownerid"));
        }
        return new ArrayList<>(units);
    }
}
