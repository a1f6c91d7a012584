package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener,
		HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

	private String QFILTER = "qfilter";
	private String ENTRYENTITY = "entryentity";
	private String COSTACCOUNT = "costaccount";
	private String YEAR = "year";
	private String PERIODNUM = "periodnum";
	private String ONLYISINITBILL = "onlyisinitbill";
	private String BILLSTATUS = "billstatus";
	private String ACCOUNTTYPE = "accounttype";
	private String CACHEBIZID = "cacheBizId";
	private boolean falseValue = false;
	private boolean trueValue = true;


	/**
	 * Collects the primary keys of the "fbasedataid" base data on each row of a multi-select
	 * collection. Rows pointing at the same record collapse into one key, and an empty collection
	 * gives an empty set.
	 */
	private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
		Set<Object> pkSet = new HashSet<>(10);
		int size = mulColls.size();
		for (int i = 0; i < size; i++) {
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

	/**
	 * Adds the location ids of the warehouse's master record to the list passed in and returns
	 * that same list. A null warehouse leaves the list unchanged.
	 */
	private List<Long> getLoactionIds(DynamicObject warehousesCol, List<Long> ids) {
		if (warehousesCol == null) {
			return ids;
		}
		QFilter filter = new QFilter("id", "=", Long.parseLong(warehousesCol.getString("masterid")));
		DynamicObjectCollection locationCol = QueryServiceHelper.query("bd_warehouse", "entryentity.location.id",
				new QFilter[]{filter});
		for (DynamicObject object : locationCol) {
			ids.add(Long.valueOf(object.getLong("entryentity.location.id")));
		}
		return ids;
	}

	/**
	 * Reloads the grid only when a serialized filter has been cached. The account type is
	 * validated and the data loaded inside the cost-record sharding hint, so both run against the
	 * current cost account and period.
	 */
	private void refreshPage() {
		String str = (String) this.getPageCache().get(this.QFILTER);
		if (null != str) {
			try (ShardingHintContext ctx = ShardingHintContext
					.create("t_cal_calcostrecord",this.getShardingHint())){
				ctx.set();
				QFilter filter = QFilter.fromSerializedString(str);
				validateAccountType();
				this.loadDataByFilter(filter);
			}
		}
	}

	/**
	 * The present-price filter is disabled first and re-enabled by billStatusConnectAccountType
	 * only when standard cost is selected. Cached business bill ids from an earlier query are
	 * dropped before the combo is rebuilt.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setEnable(falseValue, new String[]{"ispresentfilter"});
		this.getPageCache().remove(CACHEBIZID);
		billStatusConnectAccountType("FIRST");
		releaseDynamicFilter();
	}

	/**
	 * Clears the filter grid first so that a blank "filter_tag" leaves it empty rather than
	 * showing an older condition.
	 */
	private void releaseDynamicFilter() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		filterGrid.SetValue(new FilterCondition());
		String filter = (String) this.getModel().getValue("filter_tag");
		if (StringUtils.isNotBlank(filter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}

	}

	/**
	 * Rebuilds the account type combo from the bill status. "B" offers moving average, standard
	 * cost and FIFO; "C" offers weighted average, special and period FIFO; any other status offers
	 * every type. The op argument is "FIRST", BILLSTATUS or ACCOUNTTYPE and decides whether the
	 * selection is reset or only narrowed.
	 */
	public void billStatusConnectAccountType(String op) {
		// Values set between beginInit and endInit raise no change events, so resetting the
		// account type here does not call this method again.
		this.getModel().beginInit();
		Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
		String[] accountType = (String[]) ((String[]) map.get(ACCOUNTTYPE));
		String billStatus = (String) map.get(BILLSTATUS);
		List<ComboItem> propertyItems = new ArrayList<>(16);
		List<String> accountTypeContainer = new ArrayList<>(16);
		if (billStatus != null && "B".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
		} else if (billStatus != null && "C".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		} else {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_WEIGHTED_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		}

		// On first load or a status change the selection is cleared. For "B" the choices narrow to
		// moving average and FIFO, so standard cost cannot be mixed with them.
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			this.getModel().setValue(ACCOUNTTYPE, (Object) null);
			if ("B".equals(billStatus)) {
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			}
		}
		if (ACCOUNTTYPE.equals(op) && "B".equals(billStatus)) {
			if (null != accountType) {
				List<String> accountTypeList = new ArrayList<>(Arrays.asList(accountType));
				if (accountTypeList.size() >= 1
						&& !accountTypeList.contains(AccountTypeEnum.STANDARDCOST.getValue())) {
					accountTypeContainer = new ArrayList<>(16);
					accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
					accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
				}
			}

			// Once standard cost is the first selected value, it becomes the only choice.
			if (accountType != null && accountType.length != 0
					&& AccountTypeEnum.STANDARDCOST.getValue().equals(accountType[0])) {
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			}

			// A selection of three values under "B" is cut back to moving average plus FIFO.
			if (accountType != null && accountType.length == 3) {
				this.getModel().setValue(ACCOUNTTYPE,
						AccountTypeEnum.MOVE_ADD_AVERAGE.getValue() + ","
								+ AccountTypeEnum.FIN_FOUT.getValue());
				accountType = new String[]{ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()
						+ "," + AccountTypeEnum.FIN_FOUT.getValue()};
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			}
		}
		if (accountTypeContainer.size() > 0) {
			// Items follow enum declaration order, not the order they were added to the container.
			for (AccountTypeEnum accountTypeEnum : AccountTypeEnum.values()) {
				if (accountTypeContainer.contains(accountTypeEnum.getValue())) {
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(accountTypeEnum.getValue());
					comboItem.setCaption(new LocaleString(accountTypeEnum.getDesEveryTime()));
					comboItem.setItemVisible(true);
					propertyItems.add(comboItem);
				}
			}
		}

		if (propertyItems.size() != 0) {
			ComboEdit ruleEdit = (ComboEdit) this.getControl(ACCOUNTTYPE);
			ruleEdit.setComboItems(propertyItems);
		}

		// Default selection after a reset: moving average for "B", weighted average for "C", none
		// otherwise.
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			if (accountType == null || accountType.length == 0) {
				this.getModel().setValue(ACCOUNTTYPE, (Object) null);
			}

			if ("B".equals(billStatus)) {
				this.getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			}

			if ("C".equals(billStatus)) {
				this.getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.ADD_AVERAGE.getValue());
			}
		}
		String accountTypes = (String) this.getModel().getValue(ACCOUNTTYPE);
		if (accountTypes != null && accountTypes.length() != 0) {
			String[] split = accountTypes.split(",");
			for (String accountTypeValue : split) {
				if (!StringUtils.isEmpty(accountTypeValue) && AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
					this.getView().setEnable(trueValue, new String[]{"ispresentfilter"});
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView(ACCOUNTTYPE);
		this.getView().updateView("ispresentfilter");
		this.setLessPriceLock(billStatus);
	}

	/**
	 * Status "B" forces "islessprice" on and locks it. Any other status unlocks it but keeps its
	 * value.
	 */
	private void setLessPriceLock(String billStatus) {
		if ("B".equals(billStatus)) {
			this.getModel().setValue("islessprice", Boolean.valueOf(true));
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"islessprice"});
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"islessprice"});
		}
	}

	private void doJobAll() {
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		if (entityColl.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先筛选更新数据。", "ExpBillCostPlugin_0", "fi-cal-formplugin", new Object[0]));
			return;
		}
		// The check runs inside the sharding hint. Dispatching happens after the context is
		// closed.
		try(ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord",getShardingHint()) ){
			ctx.set();
			if (!doCheck(entityColl)) {
				return;
			}
		}
		dispatchByBatch(entityColl);
		this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "ExpBillCostPlugin_19", "fi-cal-formplugin", new Object[0]));

	}

	/**
	 * Limits the cost-record query to the chosen cost account and the book dates of the selected
	 * period. With "onlyisinitbill" only the upper bound is kept, so earlier periods are included.
	 * Throws when the year and period number match no period of the policy's period type.
	 */
	private ShardingHintContext.ShardingHintCondition[] getShardingHint() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		//根据期间类型取值
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		boolean onlyIsInitBill = dataEntity.getBoolean(ONLYISINITBILL);
		if(onlyIsInitBill){
			return new ShardingHintContext.ShardingHintCondition[]{
					new ShardingHintContext.ShardingHintCondition("fcostaccountid",
							FilterType.eq, costAccountInfo.getLong("id"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le,
					period.getDate("enddate"))
			};
		}else {
			return new ShardingHintContext.ShardingHintCondition[]{
					new ShardingHintContext.ShardingHintCondition("fcostaccountid",
							FilterType.eq, costAccountInfo.getLong("id"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge,
					period.getDate("beginDate"))
					, new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le,
							period.getDate("enddate"))
			};
		}
	}

	/**
	 * Only the selected grid rows are processed. The same empty-data message is shown when nothing
	 * is selected.
	 */
	private void dojob() {
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		for (int index : indexs) {
			selectEntryDycs.add(entityColl.get(index));
		}
		if (selectEntryDycs.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("请先筛选更新数据。", "ExpBillCostPlugin_0", "fi-cal-formplugin", new Object[0]));
			return;
		}
		try(ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord",getShardingHint()) ){
			ctx.set();
			if (!doCheck(selectEntryDycs)) {
				return;
			}
		}
		dispatchByBatch(selectEntryDycs);

		this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "ExpBillCostPlugin_19", "fi-cal-formplugin", new Object[0]));

	}


	/**
	 * @param entityColl 执行范围
	 * @return true，校验通过
	 */
	private boolean doCheck(DynamicObjectCollection entityColl) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject info = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);
		String policyID = info.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		//根据期间类型取值
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
		}
		Date beginDate = period.getDate("beginDate");
		Date enddate = period.getDate("enddate");
		boolean result = true;
		//校验此次核算的范围，
		Set<Long> entryIdsSet = new HashSet<>(16);//此次需要核算数据
		Set<Long> allEntryIdsSet = new HashSet<>(16);//查出所有存在的
		for (DynamicObject entryDyc : entityColl) {
			entryIdsSet.add(entryDyc.getLong("entryid"));
		}
		QFilter filter = new QFilter("entry.id", "in", entryIdsSet);
		Map<String, Object> map = this.getBillStatusAndAccountType(this.getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		if (billStatus != null && "C".equals(billStatus)) {
			filter.and("billstatus", "=", "C");
		}
		QFilter costAccountFilter = getCostAccountBookdateFilter();
		if (costAccountFilter != null) {
			filter.and(costAccountFilter);
		}
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
		if (costAccount != null) {
			filter.and(new QFilter("costaccount", "=", Long.valueOf(costAccount.getLong("id"))));
		}
		try (ShardingHintContext ctx = ShardingHintContext
				.create("t_cal_calcostrecord" , new ShardingHintContext.ShardingHintCondition[]{
						new ShardingHintContext.ShardingHintCondition("fcostaccountid",
								FilterType.in_range, info.getLong("id"))
						, new ShardingHintContext.ShardingHintCondition("fbookdate",
						FilterType.ge, beginDate)
						, new ShardingHintContext.ShardingHintCondition("fbookdate",
						FilterType.le, enddate)
				});){
			ctx.set();
			DynamicObjectCollection costRecords = QueryServiceHelper
					.query("cal_costrecord", "entry.id", filter.toArray());
			for (DynamicObject dynamicObject : costRecords) {
				Long entryId = dynamicObject.getLong("entry.id");
				allEntryIdsSet.add(entryId);
			}
		}

		if (!allEntryIdsSet.containsAll(entryIdsSet)) {
			this.getView().showMessage(ResManager.loadKDString("存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。",
					"ExpBillCostTask_10", "fi-cal-formplugin", new Object[0]));
			result = false;
		}
		// Caches the bizbillid of every grid row, not only those being checked, and does this even
		// when the check fails.
		cacheBizBillId(this.getModel().getEntryEntity("entryentity"));
		return result;
	}


	/**
	 * A null dataset leaves the cache untouched. The leading 0 keeps the cached list non-empty
	 * even when there are no rows. Reading stops once the list passes 100000 entries, so at most
	 * 100000 ids are kept after the 0.
	 */
	private void cacheQueryAndRefreshBizBillId(DataSet dataSet) {
		if (dataSet != null) {
			List<Long> preIds = new ArrayList<>(16);
			preIds.add(0L);
			for (Row row : dataSet) {
				preIds.add(row.getLong("bizbillid"));
				if(preIds.size() > 100000){
					break;
				}
			}
			this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
		}
	}


	private void cacheBizBillId(DynamicObjectCollection entityColl) {
		List<Long> preIds = new ArrayList<>(16);
		preIds.add(0L);
		for (DynamicObject entryDyc : entityColl) {
			preIds.add(entryDyc.getLong("bizbillid"));
		}
		this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
	}

}
