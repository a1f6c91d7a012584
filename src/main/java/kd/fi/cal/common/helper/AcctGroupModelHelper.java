package kd.fi.cal.common.helper;

<<<<<<< HEAD
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which model the bill group relations are kept in, from the module's parameters: business bill
 * groups (biz_group_model), or calc bill groups with cost domain groups (new_group_model), or
 * else the older calc bill groups.
 */
public class AcctGroupModelHelper {

    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZ_GROUP_MODEL);
    }

    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_GROUP_MODEL);
=======
/**
 * Which group accounting model the module runs: module parameters acctgroup_newmodel (the
 * account group records) and acctgroup_bizmodel (the business bill group records).
 */
public class AcctGroupModelHelper {

    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean("acctgroup_newmodel");
    }

    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean("acctgroup_bizmodel");
>>>>>>> main
    }
}
