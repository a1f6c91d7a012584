package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Query-scheme form for in-cost calculation records. It builds the record filter from the form's
 * fields and limits each F7 list by what is already selected.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener,
        ProgresssListener {
	private String CALORG = "calorgfilter";
	private String COSTACCOUNT = "costaccountfilter";
	private String LOCATUINFILTER = "locationfilter";
	private String WAREHOUSE = "warehousefilter";
	private String MATERIALFROM = "materialfrom";
	private String BIZTYPE = "biztypefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";
	private String OWNERFILTER = "ownerfilter";
	private String BILLTYPE = "billtypefilter";
	private String BDBIZTYPE = "bdbiztypefilter";
	private String INVSCHEME = "invschemefilter";

	/**
	 * 获取用于查询的FILTER
	 *
	 * @return QFilter
	 */
	private QFilter buildFilter() {
		// Builds the full record filter. Each multi-select field restricts the result only when it
		// has at least one value.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject calOrg = dataEntity.getDynamicObject(CALORG);
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		DynamicObjectCollection bdBizType = dataEntity.getDynamicObjectCollection(BDBIZTYPE);
		DynamicObjectCollection invScheme = dataEntity.getDynamicObjectCollection(INVSCHEME);
		DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtypefilter");
		DynamicObjectCollection billType = dataEntity.getDynamicObjectCollection(BILLTYPE);
		DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatusfilter");
		DynamicObjectCollection ownerfilter = dataEntity.getDynamicObjectCollection("ownerfilter");
		DynamicObjectCollection storageorgunitfilter = dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
		DynamicObjectCollection warehouse = dataEntity.getDynamicObjectCollection(WAREHOUSE);
		DynamicObjectCollection locationfilter = dataEntity.getDynamicObjectCollection("locationfilter");
		DynamicObjectCollection projectfilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection tracknumberfilter = dataEntity.getDynamicObjectCollection("tracknumberfilter");
		DynamicObjectCollection configuredcodefilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
		DynamicObjectCollection adminorgfilter = dataEntity.getDynamicObjectCollection("adminorgfilter");
		DynamicObjectCollection ecostcenterfilter = dataEntity.getDynamicObjectCollection("ecostcenterfilter");
		Date starttime = dataEntity.getDate("starttime");
		Date endtime = dataEntity.getDate("endtime");
		String biztype = dataEntity.getString(BIZTYPE);
		String lotfilter = dataEntity.getString("lotfilter");
		boolean isLessPrice = dataEntity.getBoolean("islessprice");
		boolean isPresent = dataEntity.getBoolean("ispresent");

		// calorgfilter and costaccountfilter must both be set before this runs. A null in either
		// throws when getLong is called.
		QFilter filter = getBaseFilter(calOrg.getLong("id"), costAccountInfo.getLong("id"), starttime, endtime);

		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIOD_NUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		// The period is looked up by year and number within the period type of the cost account's
		// calculation policy. It is applied on top of the bookdate range, so a record must satisfy
		// both.
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null,
				policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有此期间，请检查期间设值是否合理。",
							"ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		filter.and("period", "=", period.get("id"));
		// isinitbill, isvoucher and issplitcreate are compared with the char '0', not a boolean.
		filter.and("isinitbill", "=", '0');

		if (!bdBizType.isEmpty()) {
			filter.and("biztype", "in", getMulDataPK(bdBizType));
		}
		if (!invScheme.isEmpty()) {
			filter.and("invscheme", "in", getMulDataPK(invScheme));
		}
		if (StringUtils.isNotBlank(lotfilter)) {
			// The lot text is split on commas only, so "A,B" gives two lot values. Spaces around a
			// value are kept as part of it.
			filter.and(new QFilter("entry.lot", "in", lotfilter.split(",")));
		}
		if (storageorgunitfilter.size() > 0) {
			Set pkSet = getMulDataPK(storageorgunitfilter);
			filter.and(new QFilter("storageorgunit", "in", pkSet));
		}

		if (invType.size() > 0) {
			Set pkSet = getMulDataPK(invType);
			filter.and(new QFilter("entry.invtype", "in", pkSet));
		}

		if (invstatus.size() > 0) {
			Set pkSet = getMulDataPK(invstatus);
			filter.and(new QFilter("entry.invstatus", "in", pkSet));
		}
		if (ownerfilter.size() > 0) {
			Set pkSet = getMulDataPK(ownerfilter);
			filter.and(new QFilter("entry.owner", "in", pkSet));
		}
		if (warehouse.size() > 0) {
			Set pkSet = getMulDataPK(warehouse);
			filter.and(new QFilter("entry.warehouse", "in", pkSet));
		}
		if (projectfilter.size() > 0) {
			Set projectSet = getMulDataPK(projectfilter);
			filter.and(new QFilter("entry.project", "in", projectSet));
		}

		if (tracknumberfilter.size() > 0) {
			Set tracknumberSet = getMulDataPK(tracknumberfilter);
			filter.and(new QFilter("entry.tracknumber", "in", tracknumberSet));
		}

		if (configuredcodefilter.size() > 0) {
			Set configuredcodeSet = getMulDataPK(configuredcodefilter);
			filter.and(new QFilter("entry.configuredcode", "in", configuredcodeSet));
		}

		if (adminorgfilter.size() > 0) {
			Set adminorgSet = getMulDataPK(adminorgfilter);
			filter.and(new QFilter("adminorg", "in", adminorgSet));
		}

		if (ecostcenterfilter.size() > 0) {
			Set ecostcenterSet = getMulDataPK(ecostcenterfilter);
			filter.and(new QFilter("entry.ecostcenter", "in", ecostcenterSet));
		}
		if (locationfilter.size() > 0) {
			Set pkSet = getMulDataPK(locationfilter);
			filter.and(new QFilter("entry.location", "in", pkSet));
		}
		// When checked, only entries with a unit actual cost of zero or below are kept.
		if(isLessPrice){
			filter.and(new QFilter("entry.unitactualcost","<=",0));
		}
		// When unchecked, only entries with ispresent '0' are kept. When checked, no condition is
		// added, so both kinds are included.
		if(!isPresent){
			filter.and(new QFilter("entry.ispresent","=",'0'));
		}
		// The string "NULL" means no calbilltype was chosen, so no condition is added.
		if (!"NULL".equals(biztype)) {
			filter.and(new QFilter("calbilltype", "=", biztype));
		}

		DynamicObjectCollection materialFrom = this.getModel().getDataEntity()
				.getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject("materialto");
		String matProp = "entry.material";
		// Adds the material range from materialfrom to materialto on entry.material.
		QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);

		if(billType.size()>0){
			Set pkSet = getMulDataPK(billType);
			filter.and(new QFilter("billtype", "in", pkSet));
		}

		String [] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
		QFilter purInQ = new QFilter("bizentityobject","in",purBitype);
		purInQ.and("issplitcreate","=",'0');
		String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		QFilter saleOutQ = new QFilter("bizentityobject","in",CostRecordQFilterHelper.getBiztype("outsplitebiztype"));
		saleOutQ.and("issplitcreate","=",'0');
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter omInQ = new QFilter("bizentityobject", "in", omBitype);
		omInQ.and("issplitcreate","=",'0');
		// The not-in list must join all three lists. If one list were left out, its records would
		// also match otherQ and pass even when split-created.
		Object[] allBizType = org.apache.commons.lang.ArrayUtils.addAll(purBitype,outSpliteBiztype);
		allBizType = org.apache.commons.lang.ArrayUtils.addAll(allBizType,omBitype);
		QFilter otherQ = new QFilter("bizentityobject","not in",allBizType);
		// A record whose bizentityobject is in the purchase, outsplit or ominbiztype lists passes
		// only when issplitcreate is '0'. A record whose bizentityobject is in none of them passes
		// whatever its issplitcreate.
		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));
		filter.and("isvoucher","=",'0');//未生成凭证的

		//单据分录业务类型过滤
		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());

		// Entries using these three accounting types, or cost accounts with standard cost enabled,
		// never appear in the result.
		filter.and("entry.accounttype", "<>", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.FIN_FOUT.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount.enablestandardcost", "=", false);
		filter.and("biztype","not in",CommonSettingHelper.getNotUpdBalBizType());
		filter.and("entry.invtype.isforwardamount","=",true);
		filter.and("invscheme.isforwardamount","=",true);
		filter.and("ischargeoffed","=",false);
		filter.and("ischargeoff","=",false);
		filter.and("invscheme.zerocost","=",false);

		// The user's conditions from the commonfs grid are built against cal_costrecord_subentity
		// field names. A null result adds nothing.
		QFilter dynamicFilter =  getFilter("cal_costrecord_subentity","commonfs");
		if(dynamicFilter!=null){
			filter.and(dynamicFilter);
		}
		return filter;
	}

	/**
	 * Builds a QFilter from the state of the filter grid control named filterGirdName, using
	 * billType's metadata for field resolution. A null billType throws.
	 */
	protected QFilter getFilter(String billType,String filterGirdName) {
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。", "FeeShareQueryPlugin_0",
					"fi-cal-formplugin", new Object[0]));
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);

		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		UserService userService = new UserService();
		filterBuilder.setUserService(userService);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

	/**
	 * Both bookdate bounds are inclusive.
	 */
	private QFilter getBaseFilter(long orgID, long costAccountID, Date starttime, Date endtime) {
		QFilter filter = new QFilter("calorg", "=", orgID);
		filter.and(new QFilter("costaccount", "=", costAccountID));
		filter.and(new QFilter("bookdate", ">=", starttime));
		filter.and(new QFilter("bookdate", "<=", endtime));
		return filter;
	}

	/**
	 * 获取基础资料模型集合的主键 集合
	 *
	 * @param mulColls
	 * @return
	 */
	private Set getMulDataPK(DynamicObjectCollection mulColls) {
		// Duplicate ids collapse into one. An empty collection gives an empty set, which is why
		// callers skip the condition when nothing is selected. Every row needs a non-null
		// fbasedataid.
		Set pkSet = new HashSet(16);
		for (int i = 0, size = mulColls.size(); i < size; i++) {
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

	// 设置各F7字段的选择过滤
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String sourceID = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (COSTACCOUNT.equals(sourceID)) {// 核算体系
			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			if (calOrg == null) {
				throw new KDBizException(
						ResManager.loadKDString("请输入核算组织。", "CalculateInCostPlugin_28",
								"fi-cal-formplugin", new Object[0]));
			}
            Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
			// When the org has no cost account that has ended initialization, the filter falls
			// back to id -1. The list then offers nothing rather than every cost account.
			QFilter qf = new QFilter("id", "=", -1l);
			if (endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()) {
				qf = new QFilter("id", "in", endInitCostAccountIds);
				qf.and("enable", "=", "1");
			}

			showParameter.getListFilterParameter().setFilter(qf);

		} else if (LOCATUINFILTER.equals(sourceID)) {// 货位
			DynamicObjectCollection warehouses = this.getModel().getDataEntity()
					.getDynamicObjectCollection(WAREHOUSE);
			List<Long> ids = new ArrayList<Long>();
			// ids is seeded with this fixed value, so the in-list is never empty even when no
			// warehouse is selected.
			ids.add(688888L);
			if (warehouses != null && warehouses.size() > 0) {
				for (DynamicObject warehs : warehouses) {
					DynamicObjectCollection locationCol = warehs.getDynamicObject("fbasedataid")
							.getDynamicObjectCollection("entryentity");
					List<Long> tid = getLoactionIds(locationCol); // 过滤 仓库，货位
					ids.addAll(tid);
				}
			}
			QFilter qf = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (WAREHOUSE.equals(sourceID)) {
			DynamicObjectCollection storageOrgs = this.getModel().getDataEntity()
					.getDynamicObjectCollection(STORAGEORGUNITFILTER);
			List<Long> ids = new ArrayList<Long>();
			// Seeded the same way as the location list, so the in-list is never empty when no
			// storage org is chosen.
			ids.add(688888L);
			if (storageOrgs != null && storageOrgs.size() > 0) {
				for (DynamicObject org : storageOrgs) {
					String orgNumber = org.getDynamicObject("fbasedataid").getString("number");
					Long[] tid = SCMHelper.getAllWarehouseIDs(orgNumber);
					if (tid != null && tid.length > 0) {
						for (Long id : tid) {
							ids.add(id);
						}
					}
				}
			}
			QFilter qf = new QFilter("id", "in", ids);
			// The org id is cleared and any list filters already present are removed first. This
			// leaves the storage-org warehouse ids as the only constraint.
			showParameter.setUseOrgId(0L);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();

			qFilters.add(qf);
		} else if (STORAGEORGUNITFILTER.equals(sourceID)) {
			DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(CALORG);
			List<Long> storageOrgIdList = new ArrayList<Long>();

			// Without a calculation org the list stays empty, and the in-filter is built on an
			// empty list.
			if (null != calOrg) {
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			QFilter qf = new QFilter("id", "in", storageOrgIdList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (CALORG.equals(sourceID)) {
			// The current user id is parsed to long for the permission lookup.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_calculate",
					"47150e89000000ac");
			// A null permission list leaves the org list unfiltered. An empty list filters on an
			// empty in-list.
			if (calorgList != null) {
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if (OWNERFILTER.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
			QFilter q = new QFilter("id", "=", -1L);
			if (costAccount != null) {
				q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
			}
			((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
		} else if (BILLTYPE.equals(sourceID)) {
			List<Long> numList = CostRecordQFilterHelper.getMatchBilltype("billtypematch");
			QFilter qf = new QFilter("id", "in", numList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (BDBIZTYPE.equals(sourceID)) {
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<Long> bizTypeIds = new HashSet<>();
			for (Object o : pkSet) {
				Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
				for (JSONObject value : bizTypeMap.values()) {
					Map map = value.toJavaObject(Map.class);
					// biztypeids and defaultbiztypeid are read from each entry. A missing default
					// adds 0 to the set. defaultbiztypeid is cast to a String before parsing.
					Set<Long> biztypeids = map.get("biztypeids") == null ? new HashSet<>() : (Set<Long>) map.get("biztypeids");
					long defaultbiztypeid = map.get("defaultbiztypeid") == null ?  0l : Long.parseLong((String) map.get("defaultbiztypeid"));
					bizTypeIds.addAll(biztypeids);
					bizTypeIds.add(defaultbiztypeid);
				}
			}
			QFilter qFilter = new QFilter("id", "in", bizTypeIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if(INVSCHEME.equals(sourceID)){
			DynamicObjectCollection billType = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
			Set<Object> pkSet = getMulDataPK(billType);
			// Inventory schemes are always limited to enabled ones. They are further narrowed by
			// the bill forms of the chosen bill types and by the chosen business types. An empty
			// selection skips that narrowing.
			Set<String> bizTypeNumber = getBizTypeBybillType(pkSet);
			DynamicObjectCollection bizType = this.getModel().getDataEntity().getDynamicObjectCollection(BDBIZTYPE);
			QFilter qFilter = new QFilter("enable","=",Boolean.TRUE);
			if(!bizTypeNumber.isEmpty()){
				qFilter.and("billform","in",bizTypeNumber);
			}
			Set bizTypIdSet = getMulDataPK(bizType);
			if(!bizTypIdSet.isEmpty()){
				qFilter.and("bitypeentry.biztype","in",bizTypIdSet);
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}else if(MATERIALFROM.equals(sourceID) || "materialto".equals(sourceID)){
			ReportF7Helper.beforeF7Select4Material(event);
		}
	}

	/**
	 * Maps selected bill type ids to the numbers of their bill forms. Duplicate numbers collapse
	 * into one.
	 */
	private Set<String> getBizTypeBybillType(Set<Object> pkSet) {
		DynamicObjectCollection biztypeCollect = QueryServiceHelper.query("bos_billtype",
				"billformid.number", new QFilter("id", "in", pkSet).toArray());
		Set<String> bizTypeNumber = new HashSet<>();
		for(DynamicObject dynamic : biztypeCollect){
			String number = dynamic.getString("billformid.number");
			bizTypeNumber.add(number);
		}
		return bizTypeNumber;
	}

}
