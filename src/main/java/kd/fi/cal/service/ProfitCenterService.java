/*
 * Answers, per org, whether profit-center inventory accounting is on, by reading the module's
 * org-keyed parameter map.
 */
package kd.fi.cal.service;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 利润中心存货核算服务: whether an accounting org keeps its inventory accounts by profit center.
 * The switch is the module's parameter profitcenter_enable, set per org.
 */
public class ProfitCenterService {
    private static final String PROFITCENTER_ENABLE = "profitcenter_enable";

    /**
     * 核算组织是否启用利润中心存货核算
     */
    public Boolean enableCalProfitCenter(Long calOrgId) {
        // The map is keyed by the org id as text. A missing entry, or any text but "true" (case
        // ignored), gives false, and a null id is looked up as "null".
        return Boolean.valueOf(CalDbParamServiceHelper.getKeyOrgValueMap(PROFITCENTER_ENABLE).get(String.valueOf(calOrgId)));
    }

    /**
     * 是否可建利润中心成本账簿: the same switch as enableCalProfitCenter.
     */
    public Boolean enableProfitCenter(Long orgId) {
        return enableCalProfitCenter(orgId);
    }
}
