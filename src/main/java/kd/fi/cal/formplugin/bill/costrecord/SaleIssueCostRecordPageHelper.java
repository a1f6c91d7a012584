/*
 * Supplies the list-page settings for sales issue cost records: a filter on im_saloutbill and
 * im_salreturnbill records, a fixed permission item, hidden columns and buttons, and a localized
 * caption. Two database parameters are read on each call. One picks the extra filter condition,
 * and the other decides whether the repair buttons are hidden.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class SaleIssueCostRecordPageHelper extends CommonCostRecordPageHelper {

    @Override
    public String getPerm(){
        return "/LRTO/JV2TYZ";
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        // As on the carry-over page, the period map is loaded first and the map it returns is
        // discarded.
        getPeriodMap(costAccountList);
        QFilter q = new QFilter("bizentityobject", "in", new String[]{"im_saloutbill", "im_salreturnbill"});
        // When the adjustment-filter parameter is on, only rows with write-off status "B" are
        // listed. When it is off, split-created rows are excluded instead (issplitcreate must be
        // false) and write-off status is not checked at all.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SALE_ISSUE_VOUCHER_ADJFILTER)){
            q.and(new QFilter("writeoffstatus", "=", "B"));
        }else{
            q.and(new QFilter("issplitcreate", "=", Boolean.FALSE));
        }
        return q;
    }

    @Override
    public String[] getHideColNames() {
        return new String[]{"billnumber", "period.number", "period.name", "storageorgunit.name"
                , "dischargetype", "istempvoucher", "tempvouchernum", "isdischargevoucher", "dischargevouchernum",
                "isfeevoucher", "feevouchernum", "writeofftype", "writeoffstatus", "ownertype", "owner.name", "assist", "lot", "project.number", "ispresent", "invtype.name", "invstatus.name",
                "warehouse.name", "location.name", "adjustamount", "localtax"};
    }

    @Override
    public String[] getHideButtonNames() {
        // Debug mode keeps btn_repaircreate and btn_repairdelete visible. Both lists hide the
        // carry-over voucher actions but leave tbl_fivoucher, tbl_delvoucher and
        // bar_previewvoucher shown. This is the reverse of the carry-over page.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)){
            return new String[]{
                    "tbl_tempvoucher", "tbl_dischargevoucher", "tbl_carryovervoucher",
                    "tbl_deltempvoucher", "tbl_deldischargevoucher", "tbl_delcarryovervoucher",
                    "tbl_queryinwriteoffrecord", "tbl_feevoucher", "tbl_delfeevoucher",
                    "bar_temppreviewvoucher", "bar_revpreviewvoucher", "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher",
            };
        }
        return new String[]{
                "tbl_tempvoucher", "tbl_dischargevoucher", "tbl_carryovervoucher",
                "tbl_deltempvoucher", "tbl_deldischargevoucher", "tbl_delcarryovervoucher",
                "tbl_queryinwriteoffrecord", "tbl_feevoucher", "tbl_delfeevoucher",
                "bar_temppreviewvoucher", "bar_revpreviewvoucher", "bar_carpreviewvoucher",
                "bar_feepreviewvoucher", "btn_repaircreate", "btn_repairdelete"
        };
    }

    @Override
    public String getCaption() {
        return ResManager.loadKDString("销售发出凭证处理", "SaleIssueCostRecordPageHelper_0", "fi-cal-formplugin", new Object[0]);
    }
}
