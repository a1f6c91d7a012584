/*
 * Configures the list page for cost records outside the purchase flow. It supplies a permission
 * item, a caption, column and button hide lists, and a default list filter, all as overrides of
 * CommonCostRecordPageHelper. The filter keeps only records whose bizentityobject is not among the
 * purchase entity numbers, the ominbiztype entity numbers or the sales outbound bill. This makes
 * the page the complement of what the purchase helpers select. The button list is chosen by the
 * debug-mode database parameter, which is read on every call.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 其他正式凭证处理页面辅助类
 *
 */
public class OtherCostRecordPageHelper extends CommonCostRecordPageHelper {

    @Override
    public String getPerm() {
        // The same permission item string is returned by each of the four helpers in this package.
        return "/LRTO/JV2TYZ";
    }

    @Override
    @SdkDeprecated
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        getPeriodMap(costAccountList);
        // The set returned for purbiztype is extended in place with the ominbiztype numbers and
        // im_saloutbill, so it ends up holding the union of all three sources.
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        //销售出库单也不归入其他
        purBills.add("im_saloutbill");
        // This is an exclusion, so a record with entity number im_saloutbill is dropped, while one
        // whose number is in none of the three sources is kept. Unlike the purchase pages, no
        // discharge-type or period condition is added.
        QFilter q = new QFilter("bizentityobject","not in",purBills);
        return q;
    }

    /**
     * 返回需要隐藏的字段列表
     * @return
     */
    @Override
    public String[] getHideColNames(){
        // Unlike the purchase pages, this list also hides the discharge, temporary-voucher,
        // write-off and split columns, along with the inventory detail columns.
        return new String[]{"billnumber",
                "period.number",
                "period.name",
                "storageorgunit.name",
                "dischargetype",//冲减方式
                "istempvoucher",//是否已生成暂估回冲凭证
                "tempvouchernum",//暂估凭证号
                "isdischargevoucher",//是否已生成冲减凭证
                "dischargevouchernum",//冲减凭证号
                "iscostcarryover",//是否已生成成本结转凭证
                "carryovervouchernum",//成本结转凭证号
                "isfeevoucher",//是否已生成费用凭证
                "feevouchernum",//费用凭证号
                "writeofftype",//核销方式
                "writeoffstatus",//核销状态
                "writeoffdate", //核销日期
                "issplit",//是否分摊联动
                "issplitcreate",//是否分摊生成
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
     * @return
     */
    @Override
    public String[] getHideButtonNames(){
        // The two branches differ only in btn_repaircreate and btn_repairdelete. They are left off
        // the hide list in debug mode, so the repair buttons show only while the debug parameter
        // is true.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {//调试模式
            return new String[] {
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",
                    "tbl_queryinwriteoffrecord",
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "bar_temppreviewvoucher",
                    "bar_revpreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher"
            };
        }else{
            return new String[] {
                    "tbl_tempvoucher",//生成暂估回冲凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_deltempvoucher",//删除暂估回冲凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",
                    "tbl_queryinwriteoffrecord",
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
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
        // The caption is looked up by resource key in the fi-cal-formplugin project, with the
        // Chinese text as the fallback.
        return ResManager.loadKDString("其他正式凭证处理","OtherCostRecordPageHelper_0","fi-cal-formplugin",new Object[0]);
    }

}
