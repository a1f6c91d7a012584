/*
 * Supplies the list-page settings for sales cost carry-over records. The list is limited to
 * im_saloutbill and im_salreturnbill records with write-off status "A" and write-off type "B". The
 * helper also gives a fixed permission item, the columns to hide, the toolbar buttons to hide and
 * a localized caption. Which buttons are hidden depends on a debug parameter that is read on each
 * call.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class SaleCarryOverCostRecordPageHelper extends CommonCostRecordPageHelper {

    @Override
    public String getPerm() {
        return "/LRTO/JV2TYZ";
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        // The period map for the given cost accounts is loaded before the filter is built, and the
        // map it returns is not used here.
        getPeriodMap(costAccountList);

        // Status "A" with type "B" selects a different set of these bill types than the sales
        // issue page, which filters on status "B" or on issplitcreate.
        QFilter q = new QFilter("bizentityobject", "in", new String[]{"im_saloutbill", "im_salreturnbill"});
        q.and("writeoffstatus", "=", "A");
        q.and("writeofftype", "=", "B");
        return q;
    }

    @Override
    public String[] getHideColNames() {
        return new String[]{"billnumber", "period.number", "period.name", "storageorgunit.name",
                "dischargetype", "istempvoucher", "tempvouchernum",
                "isdischargevoucher", "dischargevouchernum", "isfeevoucher",
                "feevouchernum", "writeofftype", "writeoffstatus",
                "ownertype", "owner.name", "assist", "lot",
                "project.number", "ispresent", "invtype.name", "invstatus.name",
                "warehouse.name", "location.name", "adjustamount", "localtax"};
    }

    @Override
    public String[] getHideButtonNames() {
        // In debug mode the repair create and repair delete buttons stay visible; otherwise they
        // are added to the hidden list. Neither list contains the carry-over voucher buttons, so
        // those are always shown on this page.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
            return new String[]{
                    "tbl_tempvoucher", "tbl_dischargevoucher", "tbl_fivoucher",
                    "tbl_deltempvoucher", "tbl_deldischargevoucher", "tbl_delvoucher",
                    "tbl_queryinwriteoffrecord", "tbl_feevoucher", "tbl_delfeevoucher",
                    "bar_previewvoucher", "bar_temppreviewvoucher", "bar_revpreviewvoucher",
                    "bar_feepreviewvoucher"
            };
        }
        return new String[]{
                "tbl_tempvoucher", "tbl_dischargevoucher", "tbl_fivoucher",
                "tbl_deltempvoucher", "tbl_deldischargevoucher", "tbl_delvoucher",
                "tbl_queryinwriteoffrecord", "tbl_feevoucher", "tbl_delfeevoucher",
                "bar_previewvoucher", "bar_temppreviewvoucher", "bar_revpreviewvoucher",
                "bar_feepreviewvoucher", "btn_repaircreate", "btn_repairdelete"
        };
    }

    @Override
    public String getCaption() {
        return ResManager.loadKDString("销售成本结转凭证处理", "SaleCarryOverCostRecordPageHelper_0", "fi-cal-formplugin", new Object[0]);
    }
}
