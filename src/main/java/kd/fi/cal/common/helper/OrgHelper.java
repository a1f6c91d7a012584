package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
     * The cost account of the accounting org: its enabled, audited main account; null when it
     * has none.
     */
    public static DynamicObject getCostAccountByCalOrg(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("ismainaccount", "=", true);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        return BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "id,calpolicy", filter.toArray());
    }
}
