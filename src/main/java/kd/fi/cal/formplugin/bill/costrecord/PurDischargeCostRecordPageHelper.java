/*
 * Builds the list page for purchase records whose discharge voucher is to be generated.
 * getDefaultListFilter ORs three branches. The UNCLEAR branch can never match. The BILLCOMECLEAR
 * branch takes write-off type B records that already have a temporary voucher, limited to the
 * selected write-off periods and, when the write-off service returns one, to a minimum bookdate.
 * The BEGINPERIODCLEAR branch takes opening bills in the selected periods. The whole is then
 * limited to purchase and ominbiztype entity numbers, and the hidden buttons depend on the
 * debug-mode parameter.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.Date;
import java.util.HashSet;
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
import kd.fi.cal.common.helper.WriteOffServerHelper;

/**
 * 采购冲回凭证处理页面辅助类
 *
 */
public class PurDischargeCostRecordPageHelper extends CommonCostRecordPageHelper{

    @Override
    public String getPerm() {
        return "/LRTO/JV2TYZ";
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        Map<DynamicObject, List<Long>> map = getPeriodMap(costAccountList);
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        QFilter q = new QFilter("bizentityobject","in",purBills);
        /* 过滤条件：
         * 1.UNCLEAR：不取
         * 2.BILLCOMECLEAR：核销方式为B、已生成暂估凭证，按核销期间过滤，且业务日期不早于核销单据的最小业务日期
         * 3.BEGINPERIODCLEAR：期初单据，按期间过滤，非分摊生成
         */
        QFilter qFilter = new QFilter("dischargetype","in",new String[]{DischargeTypeEnum.UNCLEAR.getValue()});
        // ANDing an always-false condition disables the UNCLEAR branch while keeping it as the
        // base that the other branches are ORed onto.
        qFilter.and(QFilter.of("1 <> 1", new Object[]{}));

        QFilter receiveFilter = new QFilter("dischargetype","in",new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
        receiveFilter.and("writeofftype","=","B");
        receiveFilter.and("istempvoucher", "=", Boolean.TRUE);
        // Matches on the writeoffperiod field itself rather than on a write-off date range, unlike
        // the purchase formal page.
        receiveFilter.and(getPeriodFieldFilter(map,"writeoffperiod","="));
        //汇总全部账簿及其期间
        Set<Long> allCostAccountIdSets = new HashSet<>(16);
        Set<Long> allwriteoffperiodIdSets = new HashSet<>(16);
        // Collects every account id and every non-null period id across the map. Entries keyed by
        // a null period still contribute their accounts.
        for (Map.Entry<DynamicObject, List<Long>> dynamicObjectListEntry : map.entrySet()) {
            allCostAccountIdSets.addAll(dynamicObjectListEntry.getValue());
            if (dynamicObjectListEntry.getKey() != null) {
                allwriteoffperiodIdSets.add(dynamicObjectListEntry.getKey().getLong("id"));
            }
        }

        Date minDate = null;
        // The write-off service is called only when both sets are non-empty, with null for its
        // five middle arguments.
        if (!allCostAccountIdSets.isEmpty() && !allwriteoffperiodIdSets.isEmpty()) {
            minDate = WriteOffServerHelper.getMinBookDateByPurAccountIds(allCostAccountIdSets, null, null, null, null, null, allwriteoffperiodIdSets);//取核销单据的最小业务日期
        }
        // With no minimum date, for example when no entry has a period, the bookdate lower bound
        // is omitted and the branch relies on the period condition alone.
        if (minDate != null) {
            receiveFilter.and("bookdate", ">=", minDate);
        }
        QFilter qFilter2 = new QFilter("isinitbill", "=", Boolean.TRUE);
        qFilter2.and(getPeriodFieldFilter(map,"period", "="));
        qFilter2.and("issplitcreate","=",Boolean.FALSE);
        qFilter2.and("dischargetype","=",DischargeTypeEnum.BEGINPERIODCLEAR.getValue());
        // or returns the filter, so qFilter becomes false OR the write-off branch OR the
        // opening-bill branch.
        qFilter = qFilter.or(receiveFilter).or(qFilter2);

        return q.and(qFilter);
    }

    /**
     * 返回需要隐藏的字段列表
     *
     * @return
     */
    @Override
    public String[] getHideColNames(){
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
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {//调试模式
            // Hides the generate, delete and preview buttons for the other voucher kinds. It
            // leaves tbl_dischargevoucher, tbl_deldischargevoucher and bar_revpreviewvoucher
            // visible, and shows the repair buttons only in debug mode.
            return new String[]{
                    "tbl_fivoucher",//生成冲减凭证
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_delvoucher",//删除冲减凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "bar_previewvoucher",
                    "bar_temppreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher"
            };
        }else{
            return new String[]{
                    "tbl_fivoucher",//生成冲减凭证
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_delvoucher",//删除冲减凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "bar_previewvoucher",
                    "bar_temppreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher",
                    "btn_repaircreate",
                    "btn_repairdelete"
            };
        }
    }

    @Override
    public String getCaption() {
        return ResManager.loadKDString("采购冲回凭证处理","PurDischargeCostRecordPageHelper_0","fi-cal-formplugin",new Object[0]);
    }
}
