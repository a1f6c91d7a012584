package kd.fi.cal.common.helper;

import java.util.Set;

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
}
