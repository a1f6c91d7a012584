/*
 * Base implementation of ICostRecordPageHelper for cost record list pages. It returns the user's
 * permitted orgs, checked with the permission item from getPerm, which subclasses override. It
 * also supplies fixed hidden columns and buttons, and returns null for the caption and default
 * filter. Helper methods map cost accounts to their current periods and turn that map into an OR
 * of per-period filters, on either a date field or a period id field. Accounts are also grouped by
 * their calculation org's dischargetype parameter. A settable book date filter is held for
 * callers.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

public class CommonCostRecordPageHelper implements ICostRecordPageHelper{
	

	 /**
	  * Public and also reachable through the getter and setter; it stays null until
	  * setBookDateQFilter is called.
	  */
	 public QFilter bookDateQFilter;

	 @Override
	 public List<Long> getAllPermOrgs() {
	        Long userId = Long.valueOf(RequestContext.get().getUserId());
	        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();

	        // Uses getPerm(), so a subclass that overrides it changes which permission item is
	        // checked; null is returned when the user has all-org permission.
	        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_costrecord_subentity", this.getPerm());
	        if (!rs.hasAllOrgPerm()) {
	            return rs.getHasPermOrgs();
	        } else
	            return null;
	  }
	 
	 @Override
	 public String getCaption() {
		 // The base class has no caption or default filter; subclasses that need them override
		 // these methods.
		 return null;
	 }
	 
	@Override
	public QFilter getDefaultListFilter(List<Long> defaultCostAccountIdList) {
		return null;
	}
	
	@Override
	public String[] getHideColNames() {
		  return new String[] { "billnumber", "period.number", "period.name", "isdischargevoucher", "dischargevouchernum", "iscostcarryover", "carryovervouchernum",
		            "isfeevoucher", "feevouchernum","writeofftype", "writeoffstatus", "writeoffdate", "issplit", "adjustamount", "localtax" };
	}

	@Override
	public String[] getHideButtonNames() {
		return new String[] { "tbl_fivoucher", "tbl_tempvoucher","tbl_dischargevoucher",
				"tbl_carryovervoucher","tbl_delvoucher","tbl_deltempvoucher",
				"tbl_deldischargevoucher","tbl_delcarryovervoucher","tbl_feevoucher",
				"tbl_delfeevoucher","bar_previewvoucher","bar_temppreviewvoucher",
				"bar_revpreviewvoucher","bar_carpreviewvoucher","bar_feepreviewvoucher",
				"btn_repaircreate","btn_repairdelete",""};
	}

	public String getPerm(){
		return  "47150e89000000ac";
	}

    /**
     * 获取当前期间与成本账簿的映射关系
     * @param costAccountList 成本账簿ID
     * @return 当前期间到成本账簿ID列表的映射
     */
    public Map<DynamicObject, List<Long>> getPeriodMap(List<Long> costAccountList){

        // Accounts are grouped under their current period object, e.g. accounts 1 and 2 with
        // period P and account 3 with period Q give {P:[1,2], Q:[3]}; a null list gives an empty
        // map.
        Map<DynamicObject, List<Long>> map = new HashMap<>(16);
        if(costAccountList != null){
            // Elements are unboxed to long, so a null id in the list throws NullPointerException.
            for (long l : costAccountList) {
                DynamicObject period =  PeriodHelper.getCurrentPeriod(l);
                List<Long> costAccountIds = map.get(period);
                if (costAccountIds != null){
                    costAccountIds.add(l);
                }
                else {
                    List<Long> list = new ArrayList<>();
                    list.add(l);
                    map.put(period, list);
                }
            }
        }
        return map;
    }

	/**
	 * 按成本账簿的当前期间生成日期过滤条件
	 * @param map 当前期间到成本账簿ID列表的映射
	 * @param dateName 日期字段
	 * @param periodCompareType 比较方式
	 * @return 过滤条件
	 */
	public QFilter getPeriodFilter(Map<DynamicObject, List<Long>> map, String dateName,String periodCompareType){
		// Starts from an always-false filter, so an empty map yields a filter matching no rows,
		// and each entry is OR-ed onto it.
		QFilter q = QFilter.of("1 <> 1", new Object[0]);
		for (Map.Entry<DynamicObject, List<Long>> entry : map.entrySet()) {
			DynamicObject period = entry.getKey();
			QFilter q1 = new QFilter("costaccount", "in", entry.getValue());
			if(period!=null){
				// "0" means on or after the period begin date, "1" means on or before its end
				// date, and "2" means between both. Any other value leaves only the account
				// condition for that entry.
				if("0".equals(periodCompareType)){
					// 大于等于
					q1.and(new QFilter(dateName, ">=", period.getDate("begindate")));
				}else if("1".equals(periodCompareType)){
					// 小于等于
					q1.and(new QFilter(dateName, "<=", period.getDate("enddate")));
				}else if("2".equals(periodCompareType)){
					// 介于
					q1.and(new QFilter(dateName, ">=", period.getDate("begindate")));
					q1.and(new QFilter(dateName, "<=", period.getDate("enddate")));
				}
			}else{
				// Accounts whose current period is null get an always-false condition, so their
				// records never match.
				q1.and(QFilter.of("1 <> 1", new Object[0]));
			}
			q = q.or(q1);
		}
		return q;
	}
	
	/**
	 * 按成本账簿的当前期间生成期间字段过滤条件
	 * @param map 当前期间到成本账簿ID列表的映射
	 * @param periodName 期间字段
	 * @param periodCompareType 比较符
	 * @return 过滤条件
	 */
	public QFilter getPeriodFieldFilter(Map<DynamicObject, List<Long>> map, String periodName,String periodCompareType){
		QFilter q = QFilter.of("1 <> 1", new Object[0]);
		for (Map.Entry<DynamicObject, List<Long>> entry : map.entrySet()) {
			DynamicObject period = entry.getKey();
			QFilter q1 = new QFilter("costaccount", "in", entry.getValue());
			if(period!=null){
				// Compares the period field to the current period's id using the given operator,
				// e.g. "=" selects only records in the current period.
				q1.and(periodName,periodCompareType,Long.valueOf(period.getLong("id")));
			}else{
				q1.and(QFilter.of("1 <> 1", new Object[0]));
			}
			q = q.or(q1);
		}
		return q;
	}

	public Map<Long, DynamicObject> getCostAccMap(List<Long> costAccountList) {
		// Calls size() directly, so a null list throws NullPointerException.
		Map<Long, DynamicObject> costAccMap = new HashMap<>(costAccountList.size());
		for (Long costAccId : costAccountList) {
			// Repeated ids are looked up only once, and accounts without a current period are left
			// out of the map.
			if (costAccMap.get(costAccId) != null) {
				continue;
			}
			
			DynamicObject period =  PeriodHelper.getCurrentPeriod(costAccId);
			if (period == null)
	            continue;
			costAccMap.put(costAccId, period);
		}
		return costAccMap;
	}
	
	/**
	 * 按核算组织参数 dischargetype 对成本账簿分组
	 * @param defaultCostAccountIdList 成本账簿ID
	 * @return dischargetype 到成本账簿ID集合的映射
	 */
	protected Map<String, Set<Long>> getdischargetype_costaccount(List<Long> defaultCostAccountIdList) {
		Map<String, Set<Long>> dischargetype_costAccount = new HashMap<>();
		if (defaultCostAccountIdList != null && !defaultCostAccountIdList.isEmpty()) {
			Map<Long, Set<Long>> calOrg_costAccount = new HashMap<>();
			// Loads each account's calculation org so that the parameter is read once per org, not
			// once per account.
			DynamicObjectCollection querys = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
					new QFilter[] { new QFilter("id", "in", defaultCostAccountIdList) });
			for (DynamicObject query : querys) {
				long costAccountId = query.getLong("id");
				long calOrgId = query.getLong("calorg");
				calOrg_costAccount.putIfAbsent(calOrgId, new HashSet<>());
				calOrg_costAccount.get(calOrgId).add(costAccountId);
			}
			for (Map.Entry<Long, Set<Long>> entry : calOrg_costAccount.entrySet()) {
				Long calOrg = entry.getKey();
				Set<Long> costAccountIds = entry.getValue();
				// Reads the dischargetype application parameter for this calculation org; a null
				// result is handled by the empty check below.
				String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrg,
						0L, "dischargetype");
				// An unset parameter is treated as the UNCLEAR discharge type.
				if (StringUtils.isEmpty(dischargetype)) {
					dischargetype = DischargeTypeEnum.UNCLEAR.getValue();
				}
				dischargetype_costAccount.putIfAbsent(dischargetype, new HashSet<>());
				// Orgs sharing a discharge type have their accounts merged into one set.
				dischargetype_costAccount.get(dischargetype).addAll(costAccountIds);
			}
		} else {
			// A null or empty input gives a single UNCLEAR key with an empty set.
			dischargetype_costAccount.put(DischargeTypeEnum.UNCLEAR.getValue(), new HashSet<>());
		}
		return dischargetype_costAccount;
	}

	/**
	 * 记账日期过滤条件
	 * @return 过滤条件
	 */
	public QFilter getBookDateQFilter() {
		return bookDateQFilter;
	}

	/**
	 * 记账日期过滤条件
	 * @param bookDateQFilter 过滤条件
	 */
	public void setBookDateQFilter(QFilter bookDateQFilter) {
		this.bookDateQFilter = bookDateQFilter;
	}
}
