/*
 * Cost record page helper for fee voucher processing. It supplies its own permission item and
 * caption, and hides more columns than the base class. Which buttons it hides depends on debug
 * mode. Its default list filter keeps records with a known discharge type, not created by split,
 * whose entity type is a purchase or outsourced-receipt type with a non-zero fee-related amount.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class FeeCostRecordPageHelper extends CommonCostRecordPageHelper {

	@Override
	public String getPerm(){
		return  "/LRTO/JV2TYZ";
	}
	
	@Override
	public QFilter getDefaultListFilter(List<Long> defaultCostAccountIdList) {
		this.getPeriodMap(defaultCostAccountIdList);
		
		// Records whose discharge type is UNCLEAR, or that were created by a split, are excluded.
		QFilter q = new QFilter("dischargetype", "<>", DischargeTypeEnum.UNCLEAR.getValue());
		q.and(new QFilter("issplitcreate", "=", Boolean.FALSE));
		// Purchase entity types count only when at least one of fee, processing cost, resource or
		// manufacturing cost is non-zero.
		Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		QFilter purQ = new QFilter("bizentityobject", "in", purBills);
		QFilter q1 = new QFilter("entry.fee", "!=", 0);
		q1.or(new QFilter("entry.processcost", "!=", 0));
		q1.or(new QFilter("entry.resource", "!=", 0));
		q1.or(new QFilter("entry.manufacturecost", "!=", 0));
		purQ.and(q1);
		
		// Outsourced-receipt entity types use material cost in place of processing cost in the
		// same non-zero test.
		Set<String> omBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
		QFilter omQ = new QFilter("bizentityobject", "in", omBills);
		QFilter q2 = new QFilter("entry.fee", "!=", 0);
		q2.or(new QFilter("entry.materialcost", "!=", 0));
		q2.or(new QFilter("entry.resource", "!=", 0));
		q2.or(new QFilter("entry.manufacturecost", "!=", 0));
		omQ.and(q2);
		
		// The result is the base conditions AND (purchase branch OR outsourced branch).
		return q.and(purQ.or(omQ));
	}

	@Override
	public String[] getHideColNames() {
		return new String[] { "billnumber", "period.number", "period.name", "storageorgunit.name", "istempvoucher", "tempvouchernum",
				"isdischargevoucher","dischargevouchernum","iscostcarryover","carryovervouchernum",
				"writeofftype", "writeoffstatus", "writeoffdate","issplit", "ownertype", "owner.name", "assist" ,"lot",
				"project.number","ispresent","invtype.name","invstatus.name","warehouse.name","location.name",
				"adjustamount", "localtax" };
	}


	@Override
	public String[] getHideButtonNames() {

		// In debug mode btn_repaircreate and btn_repairdelete are left off the list, so they stay
		// visible; otherwise they are hidden as well.
		if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)){
			return new String[] { "tbl_fivoucher", "tbl_tempvoucher", "tbl_dischargevoucher",
				"tbl_carryovervoucher", "tbl_delvoucher", "tbl_deltempvoucher", 
				"tbl_deldischargevoucher", "tbl_delcarryovervoucher", 
				"tbl_queryoutwriteoffrecord", "tbl_queryinwriteoffrecord",
				"bar_previewvoucher", "bar_temppreviewvoucher", "bar_revpreviewvoucher",
				"bar_carpreviewvoucher"};
		}else{
			return new String[] { "tbl_fivoucher", "tbl_tempvoucher", "tbl_dischargevoucher",
				"tbl_carryovervoucher", "tbl_delvoucher", "tbl_deltempvoucher", 
				"tbl_deldischargevoucher", "tbl_delcarryovervoucher", 
				"tbl_queryoutwriteoffrecord", "tbl_queryinwriteoffrecord",
				"bar_previewvoucher", "bar_temppreviewvoucher", "bar_revpreviewvoucher",
				"bar_carpreviewvoucher","btn_repaircreate","btn_repairdelete"};
		}
	}


	@Override
	public String getCaption() {
		return ResManager.loadKDString("费用凭证处理","FeeCostRecordPageHelper_0","fi-cal-formplugin", new Object[0]);
	}
}
