package kd.fi.cal.common.constant;

/**
 * Keys of the module's parameters, kept in t_cal_dbparam (fkey).
 */
public class CalDbParamConstant {
    // 成本账簿启用货主范围控制
    public static final String ACCOUNTRANGE_ENABLE = "accountrange_enable";

    // 利润中心账簿的货主可选全部业务单元，不限于核算的业务单元
    public static final String PROFITCENTER_ORG_All = "profitcenter_org_all";
}
