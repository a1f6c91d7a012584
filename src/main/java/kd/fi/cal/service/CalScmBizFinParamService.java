/*
 * Ensures that each accounting org of the given cost accounts has an estimate booking mode row. An
 * org with none gets one set to the inventory mode, and the orgs so created are returned with
 * their mode. markUpgraded separately sets a module parameter to "true".
 */
package kd.fi.cal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.EstimateBookModeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Plain stand-in: the history check of the estimate booking modes (bd_scmbizfin_param: org, estimatebookmode).
 */
public class CalScmBizFinParamService {

    /**
     * Gives the orgs of the accounts that have no mode yet the mode they have kept so far, the
     * inventory estimate; the modes set, by org.
     */
    public Map<Long, String> upgradeByCalAccount(List<Long> costAccountIds) {
        // Only orgs that got a new row appear in the result, so an empty map means every org
        // already had one.
        Map<Long, String> set = new HashMap<>(16);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter("id", "in", costAccountIds).toArray())) {
            long orgId = account.getLong("calorg");
            // An org is skipped when it is empty (0), already handled in this call, or already
            // holds a parameter row. Existing modes are therefore never overwritten, and an org
            // gets at most one new row even when several accounts share it.
            if (orgId == 0L || set.containsKey(orgId)
                    || QueryServiceHelper.exists("bd_scmbizfin_param", new QFilter("org", "=", orgId).toArray())) {
                continue;
            }
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bd_scmbizfin_param");
            param.set("org", orgId);
            param.set("estimatebookmode", EstimateBookModeEnum.INVENTORY.getValue());
            SaveServiceHelper.save(new DynamicObject[] {param});
            set.put(orgId, EstimateBookModeEnum.INVENTORY.getValue());
        }
        return set;
    }

    /**
     * Records that the history check has run.
     */
    public void markUpgraded() {
        // upgradeByCalAccount does not read this flag before it runs.
        CalDbParamServiceHelper.setValue(CalDbParamConstant.SCMBIZFIN_UPGRADED, "true");
    }
}
