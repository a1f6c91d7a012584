package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * Form plugin for the exception cost summary. It filters the F7 pickers and assembles cost
 * adjustment bills with their entries from balance data.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,ClickListener,HyperLinkClickListener,
        ProgresssListener{

	/**
	 * Narrows each F7 list to values consistent with the other filter fields already entered on
	 * the form.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String sourceID = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter =
				(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		if ("calorgfilter".equals(sourceID)){
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
            // A null permission result leaves the list unfiltered. An empty list still filters and
            // so shows nothing.
            if(calorgList != null){
                QFilter qf = new QFilter("id","in",calorgList);
                showParameter.getListFilterParameter().setFilter(qf);
            }
		}else if("costaccountfilter".equals(sourceID)){
            DynamicObject calOrg = (DynamicObject)getModel().getDataEntity().getDynamicObject("calorgfilter");
            if (calOrg == null){
                // Cost accounts are filtered by calculation org, so the F7 is refused until one is
                // chosen.
                throw new KDBizException(ResManager.loadKDString("请输入核算组织。", "ExceCostSummaryBillPlugin_25", "fi-cal-formplugin", new Object[0]));
            }
	        QFilter qf = new QFilter("calorg","=",calOrg.getPkValue());
	        showParameter.getListFilterParameter().setFilter(qf);
        }else if("storageorgunitfilter".equals(sourceID)){
            DynamicObject calOrg = (DynamicObject)getModel().getDataEntity().getDynamicObject("calorgfilter");
            // With no calculation org chosen, the storage org filter receives an empty id list.
            List<Long> storageOrgIdList = new ArrayList<Long>();
            if (null != calOrg){
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            }
	        QFilter qf = new QFilter("id","in",storageOrgIdList);
	        showParameter.getListFilterParameter().setFilter(qf);
        }else if ("warehousefilter".equals(sourceID)){
            DynamicObjectCollection storageOrgs = (DynamicObjectCollection)getModel().getValue("storageorgunitfilter");
            DynamicObject calOrg = (DynamicObject)getModel().getValue("calorgfilter");
            // The id -1 acts as a never-matching placeholder, so the warehouse list stays empty
            // unless the helper resolves some warehouse ids.
            QFilter q = new QFilter("id","=",-1L);
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
            if(set.size()>0){
                q = new QFilter("id","in",set);
            }
			// Use-org is set to 0 and the existing filters are cleared, so only the id filter
			// below decides which warehouses are listed.
			showParameter.setUseOrgId(0L);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.clear();
            qFilters.add(q);

        }else if ("locationfilter".equals(sourceID)){
            DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("warehousefilter");
            // Until a warehouse is picked, the location list is kept empty by the -1 placeholder.
            QFilter q = new QFilter("id","=",-1L);
            if(warehouses!=null&&warehouses.size()>0){
                Set<Object> set = new HashSet<>(16);
                for(DynamicObject info : warehouses){
                    // Each multi-select row wraps the chosen warehouse under "fbasedataid".
                    set.add(info.getDynamicObject("fbasedataid").getLong("id"));
                }
                q = new QFilter("id","in", SCMHelper.getAllLocationIDs(set.toArray()));
            }
            showParameter.getListFilterParameter().setFilter(q);

        }else if ("periodfilter".equals(sourceID)){
            DynamicObject costAccountInfo = (DynamicObject)getModel().getDataEntity().getDynamicObject("costaccountfilter");
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccountInfo);
	        // Without a cost account or a next period there is no filter. "1!=1" then shows an
	        // empty list instead of every period.
	        if (q == null){
		        q = QFilter.of("1!=1", new Object[0]);
	        }
            showParameter.getListFilterParameter().setFilter(q);

        }else if ("billtype".equals(sourceID)){
            // The bill type list depends on the biztype of the current entry row. "A" takes the in
            // bill types from common settings and "B" the out bill types. Any other value gives an
            // empty id set. A null biztype leaves the list unfiltered.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String biztype = (String)getModel().getValue("biztype",rowIndex);
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection billTypes = null;
            if (biztype != null){
                if (biztype.equals("A")){
                    billTypes = setting.getDynamicObjectCollection("calinbilltypes");
                }else if (biztype.equals("B")){
                    billTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                }
                Set<Long> billTypeIds = new HashSet<>(16);
                if (billTypes != null){
                    DynamicObject billType = null;
                    for (int i = 0; i < billTypes.size(); i++) {
                        billType = (DynamicObject)billTypes.get(i);
	                    // Setting rows without a referenced bill type are skipped.
	                    if (billType.getDynamicObject("fbasedataid") != null){
		                    billTypeIds.add((Long) billType.getDynamicObject("fbasedataid").getPkValue());
	                    }
                    }
                }
                QFilter q = new QFilter("id", "in", billTypeIds);
                showParameter.getListFilterParameter().setFilter(q);
            }

        }else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)){
            ReportF7Helper.beforeF7Select4Material(beforeF7SelectEvent);

        }else if("calrangefilter".equals(sourceID)){
            DynamicObject costAccountInfo = (DynamicObject)getModel().getDataEntity().getDynamicObject("costaccountfilter");
            if (costAccountInfo != null){
                QFilter q = new QFilter("costaccount","=",costAccountInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(q);
            }
        }else if ("mulprofitcenter".equals(sourceID)){
        	ReportUtil.beforeF7Select4NewMulProfitcenter(this.getModel(), beforeF7SelectEvent, "mulprofitcentergroup", "calorgfilter");

        }
	}


	/**
	 * Builds the cost adjustment bill head. With no param, values come from the form model and
	 * page cache, and the bill is marked as an end-balance bill. With a param, values come from
	 * the param, and the bill is marked as a calculation-out tailing bill with a fixed remark.
	 * costElementByCostAccount selects which entity is instantiated.
	 */
	private DynamicObject createCostAdjustHead(String biztype, Long billtype, boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustBill = null;
        if(costElementByCostAccount){
            costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        }else{
            costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        }
        Date perioddate = null;
        String number = null;
        if(param==null){
            DynamicObject costAccount = (DynamicObject)getModel().getDataEntity().getDynamicObject("costaccountfilter");
            // The current period end date of the cost account serves as both business date and
            // booking date.
            perioddate = PeriodHelper.getCurrentPeriodenddate(costAccount.getLong("id"));
            costAdjustBill.set("costaccount", costAccount.getLong("id"));
            costAdjustBill.set("currency",getPageCache().get("currencyfilter"));
            costAdjustBill.set("creator", getPageCache().get("userId"));
            DynamicObject calorg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
			costAdjustBill.set("calorg", calorg.getLong("id"));
			number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustBill,calorg.getPkValue().toString());
        }else{
            perioddate = PeriodHelper.getCurrentPeriodenddate(param.getCostAccountId());
            costAdjustBill.set("costaccount", param.getCostAccountId());
            costAdjustBill.set("currency",param.getCurrencyId());
            costAdjustBill.set("creator", param.getUserId());
            costAdjustBill.set("calorg", param.getCalOrgId());
            number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustBill,param.getCalOrgId().toString());
        }

        costAdjustBill.set("bizdate", perioddate);
        costAdjustBill.set("bookdate", perioddate);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        if(param==null){
            costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        }else{
            costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
            costAdjustBill.set("remark",ResManager.loadKDString("零数量金额平衡调整","ExceCostSummaryBillPlugin_54","fi-cal-formplugin",new Object[0]));
        }

        costAdjustBill.set("createtime",
                DateUtils.getCurrentSystemDate());
        costAdjustBill.set("biztype", biztype);
        costAdjustBill.set("billtype", billtype);
        // Only "A" uses suppliers; every other biztype, null included, uses customers.
        if ("A".equals(biztype)) {
            costAdjustBill.set("cstype", "bd_supplier");
        } else {
            costAdjustBill.set("cstype", "bd_customer");
        }
        costAdjustBill.set("billno", number);
        return costAdjustBill;
    }

    /**
     * Appends one entry to the bill's entry collection and returns the bill itself, not the new
     * entry. seq is supplied by the caller.
     */
    private DynamicObject  createCostAdjustEntry(DynamicObject costAdjustBill, DynamicObject entryentity, DynamicObject dy,
                                                 DynamicObject[] dys, String biztype, Integer seq, String sumType, boolean costElementByCostAccount,
                                                 Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
                                                 Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                 List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
                                                 Map<String, String> dupSet, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);
        if(costElementByCostAccount){
            // When cost elements are kept per cost account, the first balance row in dys replaces
            // dy as the source of every dimension. dys must then hold at least one row.
            dy = dys[0];
        }
        costAdjustEntry.set("storageorgunit", dy.getLong("storageorgunit.id"));
        costAdjustEntry.set("material", dy.getLong("material.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("lot", dy.getString("lot"));

        BigDecimal margin = entryentity.getBigDecimal("margin");
        // Out-bound (biztype "B") margins are negated before use, so a margin of 12.50 becomes an
        // adjustment of -12.50. The negated value also feeds the cost-element detail below,
        // together with the negative flag.
        if ("B".equals(biztype)){
            margin = margin.multiply(new BigDecimal(-1));
        }
        costAdjustEntry.set("adjustamt",margin);
        costAdjustEntry.set("warehouse", dy.getLong("warehouse.id"));
        costAdjustEntry.set("location", dy.getLong("location.id"));
        costAdjustEntry.set("ownertype", dy.get("ownertype"));
        costAdjustEntry.set("owner", dy.getLong("owner.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("baseunit", dy.getLong("baseunit.id"));
        costAdjustEntry.set("project", dy.getLong("project.id"));
        costAdjustEntry.set("invtype", dy.getLong("invtype.id"));
        costAdjustEntry.set("invstatus", dy.getLong("invstatus.id"));
        costAdjustEntry.set("tracknumber", dy.getLong("tracknumber.id"));
        costAdjustEntry.set("wbs", dy.get("wbs.id"));
        costAdjustEntry.set("profitcenter", dy.get("profitcenter.id"));
        // The counterpart profit center starts as a copy of the profit center.
        costAdjustEntry.set("cprofitcenter", dy.get("profitcenter.id"));
        costAdjustEntry.set("configuredcode", dy.getLong("configuredcode.id"));

        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        String balName = "cal_balance";
        // The balance entity name follows the balance model switch. That entity's metadata drives
        // which extended fields are copied from dy.
        boolean isNewBalance = (CalBalanceModelHelper.isNewBalance());
        if (isNewBalance){
            balName = "cal_bal";
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, costAdjustEntry, dy);

        if(costElementByCostAccount){
            String balanceIds_tag;
            // Detailed summaries build the balance id tag from every row, each id prefixed by a
            // comma, so ids 101 and 102 give ",101,102". Other sum types reuse the precomputed
            // "balanceids" string of the row.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)){
                StringBuilder balanceIds_builder = new StringBuilder();
                for(DynamicObject cur_dy : dys){
                    balanceIds_builder.append(",").append(cur_dy.getLong("id"));
                }
                balanceIds_tag = balanceIds_builder.toString();
            }else{
                balanceIds_tag = dy.getString("balanceids");
            }
            BigDecimal qty = dy.getBigDecimal("periodendqty");
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt,costAllSubElements,
                    costAdjustEntry ,dy.getLong("material.id"), costAdjustBill.getLong("currency"), balanceIds_tag, margin, qty, biztype.equals("B"),
                    sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);

        }
        return costAdjustBill;
    }

    /**
     * Appends one entry built from a grouped Row. Unlike the DynamicObject variant, margin is
     * stored as given, and its sign is passed through the negative flag from the caller.
     */
    private DynamicObject createGroupCostAdjustEntry(DynamicObject costAdjustBill, Row row, BigDecimal margin,
                                                     boolean negative, Integer seq, String sumType, boolean costElementByCostAccount,
                                                     Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
                                                     Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                     List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
                                                     Map<String, String> dupSet, ExceCostQueryFilterParam param) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", row.get("storageorgunit"));
        costAdjustEntry.set("material", row.get("material"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("lot", row.get("lot"));
        costAdjustEntry.set("warehouse", row.get("warehouse"));
        costAdjustEntry.set("location", row.get("location"));
        costAdjustEntry.set("ownertype", row.get("ownertype"));
        costAdjustEntry.set("owner", row.get("owner"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("baseunit", row.get("baseunit"));
        costAdjustEntry.set("project", row.get("project"));
        costAdjustEntry.set("invtype", row.get("invtype"));
        costAdjustEntry.set("invstatus", row.get("invstatus"));
        costAdjustEntry.set("configuredcode", row.get("configuredcode"));
        costAdjustEntry.set("tracknumber", row.get("tracknumber"));
        costAdjustEntry.set("wbs", row.get("wbs"));
        costAdjustEntry.set("profitcenter", row.get("profitcenter"));
        costAdjustEntry.set("cprofitcenter", row.get("profitcenter"));

        costAdjustEntry.set("adjustamt", margin);
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance){
            balName = "cal_bal";
        }
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // Only extended fields that also exist on the balance entity are copied, so each row.get
        // asks for a column the balance data can carry.
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, row.get(item));
        }
        BigDecimal qty = row.getBigDecimal("periodendqty");
        if(costElementByCostAccount){
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt,costAllSubElements,
                    costAdjustEntry ,row.get("material"), costAdjustBill.get("currency"), row.getString("balanceids"), margin, qty,
                    negative, sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);

        }
        return costAdjustBill;
    }
	
	/**
	 * Same as the Row variant, but dimension values are read from a map, and missing keys give
	 * null fields.
	 */
	private DynamicObject createGroupCostAdjustEntryDivide(DynamicObject costAdjustBill, Map<String,Object> map,
														   BigDecimal margin, boolean negative, Integer seq, String sumType, boolean costElementByCostAccount,
														   Map<Long, Long> balanceId_elementId, Map<Long, Long> balanceId_subElementId,
														   Map<Long, BigDecimal> balanceId_subAmt, Map<Long, BigDecimal> balanceId_detail_calsubamt,
														   List<Long[]> costAllSubElements, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error,
														   Map<String, String> dupSet, ExceCostQueryFilterParam param) {
		DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
		costAdjustEntry.set("seq", seq);
		
		costAdjustEntry.set("storageorgunit", map.get("storageorgunit"));
		costAdjustEntry.set("material", map.get("material"));
		costAdjustEntry.set("assist", map.get("assist"));
		costAdjustEntry.set("lot", map.get("lot"));
		costAdjustEntry.set("warehouse", map.get("warehouse"));
		costAdjustEntry.set("location", map.get("location"));
		costAdjustEntry.set("ownertype", map.get("ownertype"));
		costAdjustEntry.set("owner", map.get("owner"));
		costAdjustEntry.set("assist", map.get("assist"));
		costAdjustEntry.set("baseunit", map.get("baseunit"));
		costAdjustEntry.set("project", map.get("project"));
		costAdjustEntry.set("invtype", map.get("invtype"));
		costAdjustEntry.set("invstatus", map.get("invstatus"));
		costAdjustEntry.set("configuredcode", map.get("configuredcode"));
		
		costAdjustEntry.set("adjustamt", margin);
		costAdjustEntry.set("tracknumber", map.get("tracknumber"));
		costAdjustEntry.set("wbs", map.get("wbs"));
		costAdjustEntry.set("profitcenter", map.get("profitcenter"));
		costAdjustEntry.set("cprofitcenter", map.get("profitcenter"));
		
		String balName = "cal_balance";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			balName = "cal_bal";
		}
		MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
		Set<String> exFields = CommonSettingHelper.getExFieldSet();
		// Same narrowing as in the Row variant, here reading values from the map.
		exFields.retainAll(balanceEntityType.getAllFields()
								   .keySet());
		for (String item : exFields) {
			costAdjustEntry.set(item, map.get(item));
		}
		
		// A missing period-end quantity is treated as zero. Any present value must already be a
		// BigDecimal for the cast to succeed.
		BigDecimal qty = map.get("periodendqty") == null ? BigDecimal.ZERO : (BigDecimal) map.get("periodendqty");
		if (costElementByCostAccount) {
			createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements,
					costAdjustEntry, map.get("material"), costAdjustBill.get("currency"), (String) map.get("balanceids"), margin, qty,
					negative, sumType, subElement_disabled_error, subElement_delete_error, dupSet, param);
			
		}
		return costAdjustBill;
	}

    private static class Info {
        Long balid;
        Long eid;
        Long sid;
        BigDecimal amt;

        public Info(Long balid, Long eid, Long sid, BigDecimal amt) {
            this.balid = balid;
            this.eid = eid;
            this.sid = sid;
            this.amt = amt;
        }
    }
}
