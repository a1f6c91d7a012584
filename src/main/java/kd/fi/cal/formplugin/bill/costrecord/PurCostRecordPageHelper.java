/*
 * Builds the list page for purchase cost records that still need their formal voucher.
 * getDefaultListFilter groups the chosen cost accounts by period through the inherited
 * getPeriodMap, then regroups that map by each account's discharge type with the private overload
 * below. It ORs one clause for each discharge type present onto an always-false seed. The result
 * is ANDed with a restriction to purchase and ominbiztype entity numbers. The other overrides
 * return fixed column and button hide lists, and the button list is switched by the debug-mode
 * parameter.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 采购正式凭证处理页面辅助类
 *
 */
public class PurCostRecordPageHelper extends CommonCostRecordPageHelper{

    @Override
    public String getPerm() {
        return "/LRTO/JV2TYZ";
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        // Keys are period objects and values are the ids of the selected accounts in that period.
        // The map is reused unchanged for the BEGINPERIODCLEAR clause.
        Map<DynamicObject, List<Long>> map = getPeriodMap(costAccountList);
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        QFilter q = new QFilter("bizentityobject","in",purBills);
        /* 过滤条件按账簿使用的冲减方式拼接：
         * 1.UNCLEAR：非分摊生成、非期初的单据
         * 2.BILLCOMECLEAR：未生成暂估凭证、核销方式为A，按核销日期过滤该冲减方式账簿的期间
         * 3.BEGINPERIODCLEAR：核销方式为A，按核销日期过滤全部账簿的期间
         */
        Map<String, Set<Long>> dischargetypeCostAccount = getdischargetype_costaccount(costAccountList);
        // Regroups by discharge type. Only discharge types whose accounts appear under some period
        // become keys, so the containsKey checks below test exactly that.
        Map<String, Map<DynamicObject, List<Long>>> dischargetypePeriodMap = getdischargetype_costaccount(dischargetypeCostAccount, map);
        // This always-false seed lets each present discharge type OR in its own clause. When no
        // selected account has a discharge type with a period, the list matches nothing.
        QFilter qFilter = QFilter.of("1!=1", new Object[]{});

        //1.UNCLEAR
        if (dischargetypePeriodMap.containsKey(DischargeTypeEnum.UNCLEAR.getValue())) {
            // This clause has no period or cost account condition. Any UNCLEAR record of the
            // purchase entities that is neither split-created nor an opening bill is kept.
            QFilter unclearReceiveFilter = new QFilter("dischargetype","=",DischargeTypeEnum.UNCLEAR.getValue());
            unclearReceiveFilter.and("issplitcreate","=",Boolean.FALSE);
            unclearReceiveFilter.and("isinitbill","=",Boolean.FALSE);
            qFilter.or(unclearReceiveFilter);
        }

        //2.BILLCOMECLEAR
        if (dischargetypePeriodMap.containsKey(DischargeTypeEnum.BILLCOMECLEAR.getValue())) {
            Map<DynamicObject, List<Long>> billComeClearPeriodMap = dischargetypePeriodMap.get(DischargeTypeEnum.BILLCOMECLEAR.getValue());
            QFilter writeOffReceiveFilter = new QFilter("dischargetype","in",new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
            writeOffReceiveFilter.and("istempvoucher","=",Boolean.FALSE);
            writeOffReceiveFilter.and("writeofftype","=","A");
            // Only the periods of accounts that use BILLCOMECLEAR feed this write-off date range,
            // so periods of accounts with other discharge types do not widen it.
            writeOffReceiveFilter.and(getPeriodFilter(billComeClearPeriodMap, "writeoffdate","2"));
            qFilter.or(writeOffReceiveFilter);
        }

        //3.BEGINPERIODCLEAR
        if (dischargetypePeriodMap.containsKey(DischargeTypeEnum.BEGINPERIODCLEAR.getValue())) {
            // Unlike the BILLCOMECLEAR clause, this one does not require istempvoucher to be
            // false.
            QFilter initbillFilter = new QFilter("dischargetype","in",new String[]{DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
            initbillFilter.and("writeofftype","=","A");
            initbillFilter.and(getPeriodFilter(map, "writeoffdate","2"));
            qFilter.or(initbillFilter);
        }
        // q is mutated and returned as the entity restriction AND (false OR UNCLEAR clause OR
        // BILLCOMECLEAR clause OR BEGINPERIODCLEAR clause).
        return q.and(qFilter);
    }

    /**
     * 返回需要隐藏的字段列表
     *
     * @return
     */
    @Override
    public String[] getHideColNames(){
        // Compared with the other-records page, the discharge, temporary-voucher, write-off and
        // split columns stay visible here. Only the carry-over, fee and inventory detail columns
        // are hidden.
        return new String[]{"billnumber",
                "period.number",
                "period.name",
                "storageorgunit.name",
                "iscostcarryover",//是否已生成成本结转凭证
                "carryovervouchernum",//成本结转凭证号
                "isfeevoucher",//是否已生成费用凭证
                "feevouchernum",//费用凭证号
                "ownertype",
                "owner.name",
                "assist",
                "lot",
                "project.number",
                "ispresent",
                "invtype.name",
                "invstatus.name",
                "warehouse.name",
                "location.name",
                "adjustamount",
                "localtax"
        };
    }

    /**
     * 返回需要隐藏的按钮列表
     *
     * @return
     */
    @Override
    public String[] getHideButtonNames(){
        // The repair buttons are hidden unless debug mode is on. tbl_queryinwriteoffrecord is not
        // in either list, so the inbound write-off query stays visible.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {//调试模式
            return new String[]{
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "bar_temppreviewvoucher",
                    "bar_revpreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher"
            };
        }else{
            return new String[]{
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "bar_temppreviewvoucher",
                    "bar_revpreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher",
                    "btn_repaircreate",
                    "btn_repairdelete"
            };
        }
    }


    @Override
    public String getCaption() {
        return ResManager.loadKDString("采购正式凭证处理","PurCostRecordPageHelper_0","fi-cal-formplugin",new Object[0]);
    }

    /**
     * 按冲减方式归集各期间下的账簿
     *
     * @param dischargetype_costAccount 冲减方式与账簿id
     * @param map 期间与账簿id
     * @return 冲减方式与（期间与账簿id）
     */
    private Map<String, Map<DynamicObject, List<Long>>> getdischargetype_costaccount(Map<String, Set<Long>> dischargetype_costAccount,
            Map<DynamicObject, List<Long>> map) {
        // Walks period, then account, then discharge type. Example: period P maps to accounts 1
        // and 2, and the discharge map sends UNCLEAR to {1} and BILLCOMECLEAR to {2}. The result
        // maps UNCLEAR to {P:[1]} and BILLCOMECLEAR to {P:[2]}. An account listed under several
        // types is copied into each of them.
        Map<String, Map<DynamicObject, List<Long>>> dischargetypePeriodMap = new HashMap<>();
        for (Map.Entry<DynamicObject, List<Long>> periodEntry : map.entrySet()) {
            DynamicObject period = periodEntry.getKey();
            List<Long> costAccountIds = periodEntry.getValue();
            for (Long costAccountId : costAccountIds) {
                for (Map.Entry<String, Set<Long>> dischargeEntry : dischargetype_costAccount.entrySet()) {
                    String dischargeType = dischargeEntry.getKey();
                    Set<Long> dischargeTypeCostAccountIds = dischargeEntry.getValue();
                    if (dischargeTypeCostAccountIds.contains(costAccountId)) {
                        dischargetypePeriodMap.putIfAbsent(dischargeType, new HashMap<>());
                        Map<DynamicObject, List<Long>> periodMap = dischargetypePeriodMap.get(dischargeType);
                        periodMap.putIfAbsent(period, new ArrayList<>());
                        List<Long> periodCostAccountIds = periodMap.get(period);
                        // Keeps an account id that appears twice in one period's list from being
                        // added twice.
                        if (!periodCostAccountIds.contains(costAccountId)) {
                            periodCostAccountIds.add(costAccountId);
                        }
                    }
                }
            }
        }
        return dischargetypePeriodMap;
    }
}
