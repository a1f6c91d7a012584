/*
 * Asks the module's parameter service for domain_bal_enable on every call and returns it as a
 * boolean, with no state kept in this class.
 */
package kd.fi.cal.business.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * The cost domain balances: whether they follow changes of the group relations (parameter
 * domain_bal_enable).
 */
public class DomainBalHelper {

    public boolean needUpdateDomainBal() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DOMAIN_BAL_ENABLE);
    }
}
