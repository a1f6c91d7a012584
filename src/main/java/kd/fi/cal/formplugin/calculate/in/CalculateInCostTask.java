/*
 * Applies user-entered summary costs for inbound cost records of one cost account back onto the
 * individual cost record entries, as a scheduled task. execute reads the job parameters and uses
 * distributed locks plus an application cache of running page indexes to keep two operations on
 * the same account apart. It then builds a dataset of audited entries with a concatenated group
 * key, caches each group's rows and its largest positive and negative rows as JSON in the instance
 * map returned by getPageCache, and calls calculate. calculate checks each submitted group,
 * spreads unit costs over the group's entries, puts rounding differences on one chosen entry, and
 * writes everything in one transaction before updating balances and split child records. The order
 * buildDetailDataNew, cacheDetailDataSet, calculate matters, because each step reads fields or
 * cache entries that the step before it fills.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.hint.ShardingHintContext.ShardingHintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.model.InputCalDetailRowInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 入库汇总核算计算任务
 *
 */
public class CalculateInCostTask extends AbstractTask {

	/**
	 * Set from the COSTACCOUNT job parameter at the start of execute; used for lock keys, cache
	 * keys, sharding hints and account filters in the queries.
	 */
	private long costAccountId;
	/**
	 * Header row loaded with id, calorg, costtype, name and number; name goes into messages,
	 * calorg and costtype drive the cost element lookup, and id is passed to the custom event
	 * call.
	 */
	private DynamicObject costAccount;
	/**
	 * Comma-separated summary field names. The tokens cal_group and cal_material are markers that
	 * expand into several columns; buildDetailDataNew and getGatherFieldsNew both parse it and
	 * both turn null into an empty string first.
	 */
	private String sumType;
	
	/**
	 * Backs getPageCache for the lifetime of this task instance; every value is a string, mostly
	 * JSON, stored under fixed keys such as DETAILDATAMAP or AMT_PRECISION.
	 */
	private Map<String, String> cacheMap = new HashMap<String, String>();
	
	/**
	 * Prefix for every distributed lock key this task creates.
	 */
	private String DLOCK_KEY = "fi-cal-calculateincost";
	/**
	 * execute replaces this with DLOCK_KEY followed by the account id before any lock is created,
	 * so this initial value is never used as a key.
	 */
	private String commonLockAccount = DLOCK_KEY + "_com_";
	/**
	 * Summary columns that the base field list does not already select; filled in
	 * buildDetailDataNew and later replaced by a sorted, de-duplicated copy.
	 */
	private List<String> extendFields = new ArrayList<String>(16);
	private static final Log logger = LogFactory.getLog(CalculateInCostTask.class);
	/**
	 * Material ids from the MATIDS parameter. getEntryidSet adds its material filter only when
	 * this is non-empty, while the later queries pass it straight into an "in" filter.
	 */
	private List<Object> matIds;
	/**
	 * Application cache key of the current operation; the cached value under it is the set of page
	 * indexes of that operation still running.
	 */
	private String curOpPageIdTimeKey;
	/**
	 * Page of the current operation handled by this run; appended to the account lock key to make
	 * the per-page lock.
	 */
	private Integer pageIndex;
	/**
	 * Appended to the notification title after the business tag and a dash.
	 */
	private String batchStr = "";
	/**
	 * Passed to ChildBillCostUpdateHelper when split child records are updated.
	 */
	private boolean isCostRecordDetail ;
	/**
	 * Combined with the account id to form the cache key that names the operation currently
	 * running on that account.
	 */
	private final String runningPageId_Key = "runningpageid";
	/**
	 * Largest number of entry ids per query batch in getBatchIdList; 250000 ids give batches of
	 * 100000, 100000 and 50000.
	 */
	private static final int BATCH_SIZE = 100000;
	/**
	 * Name of the added dataset column that holds the concatenated group key of each row.
	 */
	private static final String GATHERKEY = "GATHERKEY"; 
	/**
	 * Columns that the cal_material marker expands into.
	 */
	private String[] FIX_COL = { "material", "baseunit" };
	/**
	 * Extra grouping column added only when the cal_group marker is chosen.
	 */
	private static String CALRANGE = "calrange";
	
	@Override
	public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
		// Start time in milliseconds, used only to log how long the setup before detail building
		// took.
		long starttime = TimeServiceHelper.now().getTime();
		// The long parameters are unboxed, so a job map without COSTACCOUNT, STARTTIME or ENDTIME
		// throws a NullPointerException here.
		costAccountId = (Long) paramMap.get("COSTACCOUNT");
		Date startBookDate = new Date((Long) paramMap.get("STARTTIME"));
		Date endBookDate = new Date((Long) paramMap.get("ENDTIME"));
		costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount" , "id,calorg,costtype,name,number",
				new QFilter("id", "=", costAccountId).toArray());
		sumType = (String) paramMap.get("SUMTYPE");
		matIds = (List<Object>) paramMap.get("MATIDS");
		curOpPageIdTimeKey = (String) paramMap.get("CUROPPAGEIDTIMEKEY");
		pageIndex = (Integer) paramMap.get("PAGEINDEX");
		batchStr = (String) paramMap.get("BATCHSTR");
		// A missing PAGE_YEARMONTH becomes 0, which skips the estimate-adjustment filtering
		// further down.
		int curYearMonth = paramMap.get("PAGE_YEARMONTH") == null ? 0 : (Integer) paramMap.get("PAGE_YEARMONTH");
		isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccountId);
		commonLockAccount = DLOCK_KEY + costAccountId;
		
		// Stored as a string; calculate parses it with Integer.parseInt, so it must be a plain
		// integer string.
		getPageCache().put("AMT_PRECISION", (String) paramMap.get("AMT_PRECISION"));
		
		// The message is built with success text first; the catch blocks replace the content with
		// the error, and the finally block sends it, so each run that gets past registration sends
		// exactly one notification.
		MessageInfo msgInfo = new MessageInfo();
		List<Long> userList = new ArrayList<Long>();
		userList.add(Long.valueOf(RequestContext.get().getUserId()));
		msgInfo.setUserIds(userList);
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		String costAccountName = String.format(
				ResManager.loadKDString("成本账簿“%1$s”", "CalculateInCostTask_11",
						"fi-cal-formplugin", new Object[0]),
				costAccount.getString("name"));
		String content = String.format(ResManager.loadKDString("%1$s入库汇总核算计算成功。", "CalculateInCostTask_12",
				"fi-cal-formplugin", new Object[0]),costAccountName);
		msgInfo.setContent(content );
		String bizTag = ResManager.loadKDString("入库汇总核算", "CalculateInCostTask_3",
				"fi-cal-formplugin", new Object[0]);
		msgInfo.setTitle(bizTag + "-"+batchStr);
		msgInfo.setMessageTag(new LocaleString(bizTag));
		IAppCache appCache = AppCache.get("cal");
		// For account 42 this key is "runningpageid42"; its value is the operation key that last
		// registered for the account.
		String runningPageIdAccountKey = runningPageId_Key + costAccountId;// 当前成本账簿正在运行的操作标识
		// lock() blocks, so checking and registering running pages happens one run at a time
		// across nodes for the same account.
		try(DLock lock = DLock.create(this.commonLockAccount, "fi-cal-calculateincost-dlock")){
			lock.lock();
			String otherRunningOpPageIdTimeKey = (String) appCache.get(runningPageIdAccountKey, String.class);
			if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey)
					&& !otherRunningOpPageIdTimeKey.equals(curOpPageIdTimeKey)) {// 存在其他操作正在计算
				Set<Integer> otherOpPages = (Set<Integer>) appCache.get(otherRunningOpPageIdTimeKey, Set.class);
				if (otherOpPages != null) {
					// 其他操作的批次仍在计算时不允许执行
					for (Integer otherPageIndex : otherOpPages) {
						// The per-page lock key is the account lock key with the page index
						// appended, for example account 42 and page 3 give
						// "fi-cal-calculateincost423".
						try(DLock pageIndexLock = DLock.create(this.commonLockAccount + otherPageIndex, "fi-cal-calculateincost-dlock-batch")){
							// A page lock that cannot be taken means that page is still running.
							// The lock is released again by try-with-resources when it can be
							// taken, so the check does not hold it.
							if (!pageIndexLock.tryLock()) {// 批次互斥拦截
								String msgStr = String.format(ResManager.loadKDString("%1$s正在入库汇总核算，请稍后再试。",
										"CalculateInCostTask_13", "fi-cal-formplugin", new Object[0]), costAccountName);
								msgInfo.setContent(msgStr );
								MessageCenterServiceHelper.sendMessage(msgInfo);
								// This throw comes before the current page is registered and
								// before the try that owns the finally block, so no cleanup runs
								// and the message is sent here instead.
								throw new KDBizException(msgStr);
							}
						}
					}
				}
			}
			// Marks this operation as the account's current one, replacing any earlier key.
			appCache.put(runningPageIdAccountKey, curOpPageIdTimeKey);
			// A new page set is created when none exists yet for this operation key, and this
			// page is added to the set in either case.
			Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
			if (curOpPages == null || curOpPages.isEmpty()) {
				curOpPages = new HashSet<Integer>(16);
			}
			curOpPages.add(pageIndex);
			// The changed set is written back under the operation key so later checks and the
			// finally block see this page.
			appCache.put(curOpPageIdTimeKey, curOpPages);// 缓存当前操作正在计算的批次
		}
		try(DLock lock = DLock.create(commonLockAccount + pageIndex,"fi-cal-calculateincost-dlock-batch" )){
			// tryLock does not wait: a second run of the same page fails with the busy error,
			// which the catch blocks record in the message.
			boolean isLockSuccess = lock.tryLock();
			if (!isLockSuccess) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("%1$s正在入库汇总核算，请稍后再试。", "CalculateInCostTask_13",
								"fi-cal-formplugin", new Object[0]),
						costAccountName));
			}
			
			// PARAMLIST is a JSON array of JSON strings, each cast into one CalculateInParams;
			// calculate reports problems by list position plus one.
			List<String> paramStrList = (List<String>) SerializationUtils.fromJsonString((String) paramMap.get("PARAMLIST"),
					ArrayList.class);
			List<CalculateInParams> paramList = new ArrayList<CalculateInParams>(32);
			for (String param : paramStrList) {
				paramList.add(JSONUtils.cast(param, CalculateInParams.class));
			}
			String str = (String) paramMap.get("QFILTER");
			// Detail data is built and cached only when a serialized filter is passed.
			if (null != str) {
				QFilter filter = QFilter.fromSerializedString(str);
				
				logger.info("buildDetailData开始前耗时："
						+(TimeServiceHelper.now().getTime()-starttime));
				
				// createAndSet makes the hint active at once, limiting the cost record table to
				// this account and the inclusive book date range while detail data is read.
				try(ShardingHintContext ctx = ShardingHintContext.createAndSet(
							"t_cal_calcostrecord", 
							new ShardingHintCondition("fcostaccountid" ,  
							FilterType.eq ,costAccountId),
							new ShardingHintCondition("fbookdate" ,  FilterType.ge ,startBookDate),
							new ShardingHintCondition("fbookdate" ,  FilterType.le ,endBookDate)
					);){
					// The dataset is closed when caching ends; cacheDetailDataSet reads everything
					// it needs before that.
					try(DataSet detailDataset = buildDetailDataNew(filter);){
					// 构建核算记录集合
						DataSet cur = detailDataset;
						// A positive year-month runs the rows through the estimate-adjustment
						// validator, and only the rows it returns are cached.
						if (curYearMonth > 0) {
							EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
							cur = validator.filterQueryData(detailDataset, curYearMonth);
						}
						cacheDetailDataSet(cur , startBookDate ,  endBookDate);
					}
				}
				
			}
			String ominTypeStr = (String) paramMap.get("ISOMINBILLTYPE");
			// parseBoolean gives false for null or any value other than "true" in any case, so
			// processing costs are then kept from the entries.
			boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
			calculate(paramList ,startBookDate , endBookDate, isOminBillType);
		} catch (IOException e1) {
			// IOException is turned into a KDBizException carrying the same message.
			msgInfo.setContent(costAccountName +" : "+e1.getMessage());
			throw new KDBizException(e1.getMessage());
		} catch (KDBizException e) {
			// Both catch blocks put the account name and the log text into the notification and
			// rethrow the same exception.
			msgInfo.setContent(costAccountName +" : "+CommonUtils.getLogMessage(e));
			throw e;
		} catch (Exception e) {
			msgInfo.setContent(costAccountName +" : "+CommonUtils.getLogMessage(e));
			throw e;
		} finally {
			// Deregistration takes the same account-wide lock as registration so the set is not
			// changed by two runs at once.
			try(DLock lock = DLock.create(this.commonLockAccount, "fi-cal-calculateincost-dlock")){
				lock.lock();
				Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
				if (curOpPages != null) {
					curOpPages.remove(pageIndex);
					// An empty set is removed instead of stored; the check at the top then finds
					// no set for this key and lets other operations through.
					if (curOpPages.size() > 0) {
						appCache.put(curOpPageIdTimeKey, curOpPages);
					} else {
						appCache.remove(curOpPageIdTimeKey);
					}
				}
			}
			logger.info("入库汇总核算最终信息："+msgInfo.getContent());
			// Sent on success and on failure alike, after the page has been removed from the
			// running set.
			MessageCenterServiceHelper.sendMessage(msgInfo);
		}
	}

	/**
	 * 根据汇总类型，构建明细数据集
	 * @param filters
	 * @return
	 */
	private DataSet buildDetailDataNew(QFilter filters) {
		// Also changes the passed filter by adding the audit-status and material conditions.
		Set<Long> entryIdSet = getEntryidSet(filters);
		boolean isGroup = false;
		Set<String> totalGroupSet = new HashSet<String>();
		sumType = StringUtils.isEmpty(sumType) ? "" : sumType;
		String[] split = sumType.split(",");
		// First pass: every token other than the two markers is collected, and the set is kept
		// only when cal_group was chosen. With "cal_group,warehouse" it holds {warehouse}; with
		// "warehouse,lot" it is cleared.
		Set<String> specialChosen = new HashSet<>();
		for(String s : split){
			if(StringUtils.isEmpty(s)){
				continue;
			}
			if("cal_group".equals(s)){
				isGroup = true;
			}else if("cal_material".equals(s)){
				continue;
			}else{
				specialChosen.add(s);
			}
		}
		if(!isGroup){
			specialChosen.clear();
		}
		// Second pass: cal_group adds the division basis columns, calrange, the calculation
		// dimension columns and material; cal_material adds material and baseunit; every token,
		// markers included, is also added as itself.
		for(String s : split){
			if(StringUtils.isEmpty(s)){
				continue;
			}
			if("cal_group".equals(s)){// 此类型为（辅助）半组合弹出框映射上来的值
				String[] divAndDimensionCols = getDivAndDimensionCols(costAccountId);
				totalGroupSet.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
			}
			if("cal_material".equals(s)){// 此类型为（辅助）物料弹出框映射上来的值
				totalGroupSet.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
			}
			// 正常汇总类型的集合
			totalGroupSet.add(s);
			
		}
		// 去除计算范围和计算维度列
		if(!totalGroupSet.isEmpty()){
			// calrange and caldimension are removed, and calrange is added back only for
			// cal_group. For example "cal_material,lot" ends as {material, baseunit, lot}.
			removeUnnecessary(totalGroupSet);
			// 半组合汇总时按计算范围分组
			if(isGroup){
				totalGroupSet.add(CALRANGE);
			}
			totalGroupSet.remove("cal_group");
			totalGroupSet.remove("cal_material");// 将半组合和物料的替换掉
		}
		 
		// The aliases given here (material, warehouse, lot and so on) are what later columns and
		// the GATHERKEY expression refer to.
		StringBuilder fields = new StringBuilder();
		fields.append("id,billno,calbillid,bizbillid,");
		fields.append("calbilltype,");
		fields.append("billtype.number,");
		fields.append("bizentityobject,");
		fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
		fields.append(
				"costaccount,costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
		fields.append(
				"adminorg,costcenterorg,calorg,calorg.id,calorg.name,storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");

		fields.append(
				// 分录
				"entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
		fields.append(
				"entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum as model,");

		fields.append(
				"entry.lot as lot,entry.project as project,entry.project.number as projectnumber,entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,");
		fields.append(
				"entry.actualcost,entry.materialcost,entry.fee,entry.unitprocesscost,entry.processcost,entry.manufacturecost,entry.resource,entry.assist as assist,");
		fields.append(
				"entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter,entry.calrange as calrange");// 存货核算记录分录上的计算范围
		fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,"
				+ "entry.caldimension.caldimension as caldimension,entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");
		
		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		// Every extra name must be a property of cal_costrecord, because findProperty's result is
		// used without a null check.
		for (String allField : totalGroupSet) {
			// A name already selected, by alias or path, is neither appended nor treated as an extra field.
			if(!CommonUtils.isFieldSelected(fields.toString(), allField)) {
				IDataEntityProperty property = costRecordEntityType.findProperty(allField);
				// Header properties are selected by their own name and entry properties with the
				// "entry." prefix, both aliased to the bare name so the group key can use it.
				if(!(property.getParent() instanceof EntryType)) {
					fields.append(",").append(allField).append(" as ").append(allField);
				}else {
					fields.append(",").append("entry.").append(allField).append(" as ").append(allField);
				}
				this.extendFields.add(allField);
			}
		}
		// Stored in set iteration order, before the sorting further down.
		getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(this.extendFields));
		List<Set<Long>> batchList = getBatchIdList(entryIdSet);
		List<OrmInput> billIOs = new ArrayList<OrmInput>(16);
		
		// Each batch of up to BATCH_SIZE entry ids becomes its own ORM input, and the Algo dataset
		// reads all of them.
		if ((batchList != null) && (batchList.size() > 0)) {
			for (Set<Long> entryIdSetSplit : batchList) {
				QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
				OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord",
						fields.toString(), new QFilter[] { entryIdf });
				billIOs.add(billIO);
			}
		} else {
			// With no entry ids the always-false filter still yields a dataset with all selected
			// columns, so the steps below work unchanged.
			QFilter entryIdf = QFilter.of("1 <> 1");
			OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord",
					fields.toString(), new QFilter[] { entryIdf });
			billIOs.add(billIO);
		}
		
		Algo algo = Algo.create(this.getClass().getName());
		
		DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
		
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");

		// For two configured types, x and y, this builds "bizentityobject not in ('x','y')".
		StringBuilder ominFilterStr = new StringBuilder("bizentityobject not in ('");
		for (int i = 0; i < omBitype.length; i++) {
			ominFilterStr.append(omBitype[i]);
			if (i == (omBitype.length - 1)) {
				ominFilterStr.append("')");
				break;
			}
			ominFilterStr.append("','");
		}

		rs = rs.filter(ominFilterStr.toString());
		
		// The empty-range handling runs only when cal_group was chosen.
		if(isGroup){
			// 计算范围为空时需特殊处理
			rs = calGroupSolveEmptyRange(rs, specialChosen);
		}
		
		
		// A TreeSet sorts the names alphabetically and drops duplicates before they are stored
		// under extendFields.
		TreeSet<String> orderExt = new TreeSet<>(this.extendFields);
		this.extendFields = new ArrayList<>(orderExt);
		getPageCache().put("extendFields", SerializationUtils.toJsonString(this.extendFields));

		//添加汇总关键字段信息
		String concatStr = getConcatStr();
		// Each row gets its group key as a single string column, made by the expression from
		// getConcatStr.
		DataSet detalDataSet = rs.addField("concat(" + concatStr + ")", GATHERKEY);
		
		return detalDataSet;
	}

	/**
	 * 半组合计算范围为空时，做特殊处理
	 * @param detailDataSet
	 * @param specialChosen 规避赋值计算范围的维度字段
	 * @return
	 */
	private DataSet calGroupSolveEmptyRange(DataSet detailDataSet , Set<String> specialChosen) {
		// 根据成本账簿获取到 账簿上的计算维度 和配置的计算范围
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");// 维度：多组织,物料等
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		// 没有分录的计算范围
		Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(costAccountId);
		DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataSet.getRowMeta());
		function.setExclusion(specialChosen);
		function.setBakDivDimField(false);
		function.setCalDimensionStrKey("caldimension");
		detailDataSet = detailDataSet.map(function);
		return detailDataSet;
	}

	/**
	 * Collects the ids of enabled calculation ranges of the account in status C whose entry
	 * collection is empty.
	 */
	private Set<Long> getEmptyEntryRangeIds(Long costAccount) {
		QFilter filter = new QFilter("costaccount", "=", costAccount);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("status", "=", "C"));
		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
		for (DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			if(entryDycs.isEmpty()){
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		return emptyEntryRangeIds;
	}

	/**
	 * Only calrange and caldimension are removed; all other names stay.
	 */
	private void removeUnnecessary(Collection<String> allCols){
		if (allCols.isEmpty()) {
			return;
		}
		allCols.remove("calrange");
		allCols.remove("caldimension");
	}
	
	/**
	 * Returns the division basis columns, calrange, the calculation dimension columns and then
	 * material. With basis "a,b" and dimensions "c" the result is [a, b, calrange, c, material].
	 */
	private String[] getDivAndDimensionCols(Long costAccountId) {
		// 根据成本账簿获取到 账簿上的计算维度
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");// 维度
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		return ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[] { "material" });
	}
	
	/**
	 * Splits both comma lists and joins them with calrange between them; the arraycopy calls copy
	 * the same split values, so the result equals splitting each string once.
	 */
	private String[] getDivRangeDims(String divStr, String calDimensionStr) {
		String[] divFields = divStr.split(",");
		String[] bakDivFields = divStr.split(",");
		String[] calDims = calDimensionStr.split(",");
		String[] bakCalDims = calDimensionStr.split(",");
		System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
		System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);// 浅拷贝
		String[] divRangeDims = ArrayUtils.concatAll(bakDivFields, new String[] { "calrange" }, bakCalDims);
		return divRangeDims;
	}
	
	/**
	 * Returns the audited entry ids that match the filter, minus entries that appear as the
	 * ancestor of a split write-off record matching the conditions below.
	 */
	private Set<Long> getEntryidSet(QFilter filters) {
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		// QFilter.and changes the caller's filter, so buildDetailDataNew's filter also carries
		// these conditions afterwards.
		filters.and(billStatusf);
		if (this.matIds != null && !this.matIds.isEmpty()) {
			QFilter matFilter = new QFilter("entry.material", "in", this.matIds);
			filters.and(matFilter);
		}
		// 排除已被拆分冲差的暂估蓝字核算记录
		Set<Long> entryidSet1 = new HashSet<Long>(16);
		Set<Long> idSet = new HashSet<Long>(16);
		// Header ids are collected too; they feed the sharding hint of the second query.
		DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord",
				"id,entry.id", new QFilter[] { filters }, "");
		for (Row row : idSet1DataSet) {
			Long entryid = row.getLong("entry.id");
			entryidSet1.add(entryid);
			idSet.add(row.getLong("id"));
		}
		if (!entryidSet1.isEmpty()) {
			// ShardingHintContext.create does not activate the hint, so ctx.set() is called before
			// the query.
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					new ShardingHintCondition("fid", FilterType.in_range, idSet));) {
				ctx.set();
				// Finds split-created records with the write-off status, write-off type,
				// charge-off flags and business types given, whose ancestor entry is one of the
				// found entries.
				QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet1);
				q.and(new QFilter("issplitcreate", "=", '1'));
				q.and(new QFilter("writeoffstatus", "=", 'A'));
				q.and(new QFilter("writeofftype", "=", 'B'));
				q.and(new QFilter("ischargeoffed", "=", false));
				q.and(new QFilter("ischargeoff", "=", false));
				String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
				q.and(new QFilter("bizentityobject", "in", purBitype));
				DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter",
						"cal_costrecord", "id,entry.ancestorentryid", new QFilter[] { q }, "");
				Set<Long> entryidSet2 = new HashSet<Long>(16);
				for (Row row : idSet2DataSet) {
					Long ancestorentryid = row.getLong("entry.ancestorentryid");
					entryidSet2.add(ancestorentryid);
				}
				if (!entryidSet2.isEmpty()) {
					// For example found entries {1, 2, 3} and one split record with ancestor 2
					// leave {1, 3}.
					entryidSet1.removeAll(entryidSet2);
				}
			}
		}
		
		return entryidSet1;
	}
	
	/**
	 * Builds the argument list for concat: fields [lot, material] give "Cast(lot as
	 * String),'#',Cast(material as String)". The '#' separator keeps values such as "1","23" and
	 * "12","3" from producing the same key.
	 */
	private String getConcatStr() {
		StringBuilder retValue = new StringBuilder();
		List<String> gatherFields = getGatherFieldsNew();
		for (int i = 0; i < gatherFields.size(); i++) {
			if (i != 0) {
				retValue.append(",'#',");// 加入了分隔符
			}
			retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
		}
		return retValue.toString();
	}
	
	/**
	 * Builds the group key fields from sumType like buildDetailDataNew does, but also drops
	 * ownertype, so owner type never splits a group. The result follows HashSet order.
	 */
	private List getGatherFieldsNew() {
		sumType = StringUtils.isEmpty(sumType) ? "" : sumType;
		
		Set<String> gatherKeyList = new HashSet<String>();

		boolean isGroup = false;
		// An empty sumType gives an empty list and so an empty concat argument list.
		if (!StringUtils.isEmpty(sumType)) {
			String[] split = sumType.split(",");
			for (String col : split) {
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				if ("cal_group".equals(col)) {// 此类型为（辅助）半组合弹出框映射上来的值
					String[] divAndDimensionCols = getDivAndDimensionCols(costAccountId);
					gatherKeyList.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
					isGroup = true;
				}
				if ("cal_material".equals(col)) {// 此类型为（辅助）物料弹出框映射上来的值
					gatherKeyList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
				}
				// 正常汇总类型的集合
				gatherKeyList.add(col);
			}
			if (!gatherKeyList.isEmpty()){
				// 去除计算范围和计算维度列
				removeUnnecessary(gatherKeyList);
				// 半组合汇总时按计算范围分组
				if(isGroup){
					gatherKeyList.add(CALRANGE);
				}
				gatherKeyList.remove("cal_group");
				gatherKeyList.remove("cal_material");// 将半组合和物料的替换掉
				gatherKeyList.remove("ownertype");
			}
		}
		
		return new ArrayList<>(gatherKeyList);
	}
	
	
	/**
	 * 构建缓存，缓存核算记录数据集主键和实体对象转换后的数据list
	 * 
	 * @param detalDataSet
	 * @param startBookDate
	 * @param endBookDate
	 * @throws IOException
	 */
	private void cacheDetailDataSet(DataSet detalDataSet, Date startBookDate, Date endBookDate) throws IOException {
		long starttime = TimeServiceHelper.now().getTime();
		
		Map<String, List> detailMap = new HashMap<String, List>();
		Map<String, String> blueMaxMap = new HashMap<String, String>();
		Map<String, String> redMaxMap = new HashMap<String, String>();
		InputCalDetailRowInfo info = null;
		Set<Long> bizBillEntryIdSet = new HashSet<Long>();
		Set<Long> materialIdSet = new HashSet<Long>();
		Map<Long,String> groupMap = new HashMap<>();// 成组件
		// Separate copies are used for the id pass and the join, keeping detalDataSet for the main
		// loop below.
		DataSet detalDataSet1 = detalDataSet.copy();
		DataSet detalDataSet2 = detalDataSet.copy();
		Set<Long> bizEntryIdSet = new HashSet<>();
		for (Row row : detalDataSet1) {
			bizEntryIdSet.add(row.getLong("entry.bizbillentryid"));
		}
		// Finds every non-split, audited record of the account in the book date range whose
		// business bill entry is among the detail rows, limited to the task's materials.
		QFilter q = new QFilter("costaccount", "=", costAccountId);
		q.and(new QFilter("bookdate" , ">=" ,startBookDate));
		q.and(new QFilter("bookdate" , "<=" , endBookDate));
		q.and(new QFilter("issplitcreate" , "=" , false));
		QFilter bizBillEIdF = new QFilter("entry.bizbillentryid", "in", bizEntryIdSet);
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);
		q.and(new QFilter("entry.material","in", this.matIds));
		
		// The business entry id filter is given to CalHugeInQueryHelper as its own argument
		// instead of being joined into q.
		DataSet detalDataSet3 = new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(),
				"cal_costrecord",
				"id,billno,isvoucher,entry.id,entry.bizbillentryid,entry.material.id,entry.fee,entry.processcost,entry.actualcost,entry.baseqty,entry.manufacturecost,entry.resource,entry.unitprocesscost",
				q.toArray() , null , bizBillEIdF);
		// Each detail entry is paired with every queried record of the same business bill entry,
		// its own record included.
		DataSet dataSet = detalDataSet2.join(detalDataSet3)
				.on("entry.bizbillentryid", "entry.bizbillentryid")
				.select(new String[] {
						"entry.id as entryid" },
						new String[] { "id","billno","isvoucher","entry.id as groupentryid",
								"entry.material.id", "entry.fee",
								"entry.processcost", "entry.actualcost", "entry.baseqty","entry.manufacturecost","entry.resource",
								"entry.unitprocesscost" })
				.finish();
		for (Row row : dataSet) {
			long entryId = row.getLong("entryid");
			long groupEntryId = row.getLong("groupentryid");
			// A pair with a different entry id is a group component of the detail entry. When
			// several exist for one entry, the last one read stays in the map.
			if(groupEntryId != 0 && entryId != groupEntryId){
				InputCalDetailRowInfo groupInfo = new InputCalDetailRowInfo();
				groupInfo.setMaterial(row.getLong("entry.material.id"));
				groupInfo.setEntryID(String.valueOf(groupEntryId));
				groupInfo.setFee(row.getBigDecimal("entry.fee"));
				groupInfo.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
				groupInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
				groupInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
				groupInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
				groupInfo.setResource(row.getBigDecimal("entry.resource"));
				groupInfo.setBaseQty(row.getBigDecimal("entry.baseqty"));
				groupInfo.setVoucher(row.getBoolean("isvoucher"));
				groupInfo.setBillNo(row.getString("billno"));
				groupInfo.setId(row.getLong("id"));
				groupMap.put(entryId, JSONUtils.toString(groupInfo));
			}
			
		}
		
		for (Row row : detalDataSet) {
			info = new InputCalDetailRowInfo();
			String gatherkey = row.getString(GATHERKEY);
			// Returns the key's existing list or a new list not yet in the map; the put at the end
			// of the loop stores it.
			List list = getCalRecordList(detailMap, gatherkey);
			
			String entryID = row.getLong("entry.id").toString();
			//= = = = = = = = = = = =取最大蓝-最大红记录= = = = = = = = = = = =
			BigDecimal rowBaseQty = row.getBigDecimal("entry.baseqty");
			info.setBaseQty(rowBaseQty);
			
			info.setEntryID(entryID);
			info.setBillNo(row.getString("billno"));
			info.setId(row.getLong("id"));
			info.setFee(row.getBigDecimal("entry.fee"));
			info.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
			info.setProcessCost(row.getBigDecimal("entry.processcost"));
			info.setResource(row.getBigDecimal("entry.resource"));
			info.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
			info.setOldActualCost(row.getBigDecimal("entry.actualcost"));

			info.setCostAccountId(row.getLong("costaccount.id"));
			info.setBizEntryId(row.getLong("entry.bizbillentryid"));
			info.setMaterial(row.getLong("entry.material.id"));
			info.setBillTypeNum(row.getString("billtype.number"));
			bizBillEntryIdSet.add(row.getLong("entry.bizbillentryid"));
			materialIdSet.add(row.getLong("entry.material.id"));
			// 最大蓝最大红中只存放  一个分组  的  一条  数量最大的核算记录，
			// 设此判断,之后第一次进入直接赋初始值
			Map<String, String> tMap = blueMaxMap;
			// Negative quantities go to the red map, zero or positive ones to the blue map.
			if (rowBaseQty.compareTo(BigDecimal.ZERO) < 0) {
				tMap = redMaxMap;
			}
			String jsonStr = tMap.get(gatherkey);
			InputCalDetailRowInfo maxInfo = null;

			if (jsonStr == null) {
				maxInfo = new InputCalDetailRowInfo();
			} else {
				maxInfo = JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
			}
			// A row replaces the stored maximum only when its absolute quantity is strictly
			// larger, so the first of equal rows is kept. For key K with quantities 5, -3, 8 the
			// blue maximum is the row with 8 and the red one the row with -3.
			if (maxInfo.getBaseQty().abs().compareTo(rowBaseQty.abs()) < 0) {
				maxInfo.setBaseQty(rowBaseQty);
				maxInfo.setGatherID(gatherkey);
				maxInfo.setEntryID(entryID);
				maxInfo.setId(row.getLong("id"));
				maxInfo.setFee(row.getBigDecimal("entry.fee"));
				maxInfo.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
				maxInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
				maxInfo.setResource(row.getBigDecimal("entry.resource"));
				maxInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
				maxInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
				maxInfo.setCostAccountId(row.getLong("costaccount.id"));
				maxInfo.setBizEntryId(row.getLong("entry.bizbillentryid"));
				maxInfo.setMaterial(row.getLong("entry.material.id"));
			}
			// The map is rewritten on every row, even when the maximum did not change.
			tMap.put(gatherkey, JSONUtils.toString(maxInfo));
			//= = = = = = = = = = = =取最大蓝-最大红记录= = = = = = = = = = = =
			list.add(JSONUtils.toString(info));
			detailMap.put(gatherkey, list);
		}
		
		getPageCache().put("DETAILDATAMAP", SerializationUtils.toJsonString(detailMap));
		getPageCache().put("BLUEMAXVALUEMAP", SerializationUtils.toJsonString(blueMaxMap));
		getPageCache().put("REDMAXVALUEMAP", SerializationUtils.toJsonString(redMaxMap));
		getPageCache().put("BIZBILLENTRYIDSET", SerializationUtils.toJsonString(bizBillEntryIdSet));
		getPageCache().put("MATERIALIDSET", SerializationUtils.toJsonString(materialIdSet));
		getPageCache().put("GROUPMAP", SerializationUtils.toJsonString(groupMap));
		
		logger.info("cacheDetailDataSet耗时："+(TimeServiceHelper.now().getTime()-starttime));
	}
	
	/**
	 * Does not put a new list into the map; the caller must do that.
	 */
	private List getCalRecordList(Map<String, List> detailMap, String key) {
		List list = detailMap.get(key);
		if (list == null) {
			list = new ArrayList();
		}
		return list;
	}
	
	/**
	 * 汇总分组 集合值 批量更新 不记录日志
	 */
	private void calculate(List<CalculateInParams> paramsList ,Date startBookDate , Date endBookDate , boolean isOminBillType) throws IOException {
		
		Map<String, List> detailMap = (Map<String, List>) SerializationUtils.fromJsonString((String) getPageCache().get("DETAILDATAMAP"), HashMap.class);
		Map<String,String> groupMap = (Map<String,String>) SerializationUtils.fromJsonString((String) getPageCache().get("GROUPMAP"), HashMap.class);
		Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
		// Entry-level rows use only the first default material element as their sub element id.
		Long defaultMetriaElemnet = defaultElementIds[0];
		Map<String, Object> costDetaiLDataMap = buildCostDetailMap();
		Map<String, Long[]> cosTypeMaterialMap = (Map<String, Long[]>) costDetaiLDataMap.get("cosTypeMaterialMap");
		getCostTypeId();
		int size = paramsList.size();
		StringBuilder msg = new StringBuilder();
		// Amounts are rounded to this scale with HALF_UP, while unit prices below always use 10
		// decimals.
		int amtPrecision = Integer.parseInt((String) getPageCache().get("AMT_PRECISION"));
		int pricePrecision = 10;
		// Rows are [unit cost, amount, entry id, sub element id], the order expected by
		// getCostRecordDetailSql.
		List<Object[]> costDetailList = new ArrayList<Object[]>();
		Set<Long> entryIdSet = new HashSet<Long>();
		Set<Long> idSet = new HashSet<Long>();
		// Rows are in the order of getUpdateSql's placeholders; the same arrays are kept in
		// updateRecordParamMap so later changes also reach this list.
		List<Object[]> recordParams = new ArrayList<Object[]>();
		Set<String> balUpdateOpFlags = new HashSet<>(16);
		Map<String,InputCalDetailRowInfo> groupEntryInfoMap = new HashMap<>();
		for (int i = 0; i < size; i++) {
			CalculateInParams param = paramsList.get(i);
			String gid = param.getGatherID();
			BigDecimal unitMatCost = param.getUnitMaterialCost();// 有符号
			BigDecimal unitProCost = param.getUnitProcessCost();// 有符号
			List<CostSubElementInfo> subElementInfoList = param.getSubElementInfoList();
			BigDecimal calBaseQty = param.getBaseqty();// 有符号
			BigDecimal actualCost = param.getActualCost();// 有符号
			BigDecimal unitActualCost = param.getUnitActualCost();// 有符号
			if ((calBaseQty.compareTo(BigDecimal.ZERO) == 0) && (unitActualCost.compareTo(BigDecimal.ZERO) == 0)
					&& (actualCost.compareTo(BigDecimal.ZERO) != 0)) {
				continue;// 基本数量、单位实际成本为0而实际成本不为0时，不给予计算
			}
			// A negative unit material or unit processing cost only adds a message and skips the
			// group; nothing is written because the collected messages make the transaction roll
			// back.
			if (unitMatCost.compareTo(BigDecimal.ZERO) < 0 || unitProCost.compareTo(BigDecimal.ZERO) < 0) {
				String msgStr = String.format(
						ResManager.loadKDString("第%1$s行单位实际成本必须大于0，请保证数量与实际成本正负方向一致。",
								"CalculateInCostTask_5", "fi-cal-formplugin", new Object[0]),
						i + 1);
				msg.append(msgStr);
				continue;
			}
			if (subElementInfoList != null) {
				boolean isNegSubEleUnitCost = Boolean.FALSE;
				for (CostSubElementInfo subElementInfo : subElementInfoList) {// 子要素单位成本不能小于零
					BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
					if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
						isNegSubEleUnitCost = Boolean.TRUE;
					}
				}
				if (isNegSubEleUnitCost) {
					String msgStr = String.format(ResManager.loadKDString("第%1$s行，存在小于零的子要素单位成本，请检查子要素单位成本值是否输入正确。",
							"CalculateInCostTask_21", "fi-cal-formplugin", new Object[0]), (i + 1));
					msg.append(msgStr);
					continue;
				}
			} else {
				if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {// 单位实际成本不能小于零
					String msgStr = String.format(ResManager.loadKDString("第%1$s行更新后材料成本/实际成本与基本数量方向相反，不允许修改。",
							"CalculateInCostTask_6", "fi-cal-formplugin", new Object[0]), (i + 1));
					msg.append(msgStr);
					continue;
				}
			}
			// A group key the cached detail rows do not contain stops the run at once instead of
			// adding a message.
			List calRecordList = (List)detailMap.get(gid);
			if (null == calRecordList){
				throw new KDBizException(ResManager.loadKDString(
						"存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10",
						"fi-cal-formplugin", new Object[0]));
			}
			BigDecimal tatalBaseQty = new BigDecimal("0");
			for (int j = 0; j < calRecordList.size(); j++) {
				Object calRecord = calRecordList.get(j);
				String jsonStr = calRecord.toString();
				InputCalDetailRowInfo info = JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
				BigDecimal baseQty = info.getBaseQty();// 有符号
				tatalBaseQty = tatalBaseQty.add(baseQty);
			}
			// The cached signed quantities must add up to the submitted quantity: rows 5 and -2
			// give 3, so a submitted 4 fails. compareTo ignores scale, so 3.00 equals 3.
			if (tatalBaseQty.compareTo(calBaseQty) != 0){
				throw new KDBizException(ResManager.loadKDString(
						"存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10",
						"fi-cal-formplugin", new Object[0]));
			}
			
			BigDecimal rowTotalMatAmt = BigDecimal.ZERO;
			BigDecimal rowTotalProAmt = BigDecimal.ZERO;
			Map<String, Object[]> updateRecordParamMap = new HashMap<String, Object[]>(160);
			Map<String, Object[]> cacheParamMap = new HashMap<String, Object[]>(160);
			
			for (Object calRecord : calRecordList) {
				String jsonStr = calRecord.toString();
				InputCalDetailRowInfo info = JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
				BigDecimal baseQty = info.getBaseQty();// 有符号
				String entryIdStr = info.getEntryID();
				long entryId = Long.parseLong(entryIdStr);
				// 材料成本按数量*单位材料成本重新计算
				BigDecimal rowMaterialCost = baseQty.multiply(unitMatCost).setScale(amtPrecision,
						RoundingMode.HALF_UP);// 有符号
				BigDecimal processCost = null;
				if (isOminBillType) {// 委外单据按单位加工成本重新计算加工成本
					processCost = baseQty.multiply(unitProCost).setScale(amtPrecision, RoundingMode.HALF_UP);
					rowTotalProAmt = rowTotalProAmt.add(processCost);
				} else {// 其他单据类型沿用原加工成本
					processCost = info.getProcessCost();
				}

				if (subElementInfoList == null) {
					// 其他费用 、制造费用 、资源税费 取分录原值
					BigDecimal feeInfo = info.getFee();
					BigDecimal manufactureCostInfo = info.getManufactureCost();
					BigDecimal resourceInfo = info.getResource();
					BigDecimal rowActualCost = rowMaterialCost.add(feeInfo).add(processCost)
							.add(manufactureCostInfo).add(resourceInfo);
					// A detail row with zero base quantity makes this division throw.
					BigDecimal rowUnitActualCost = rowActualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
					// With no fee, manufacturing or resource amount, the entered unit cost is
					// stored directly instead of the rounded quotient; in the example above 1.235
					// is stored rather than 3.71 / 3 = 1.2366666667.
					if ((feeInfo.compareTo(BigDecimal.ZERO) == 0)
							&& (manufactureCostInfo.compareTo(BigDecimal.ZERO) == 0)
							&& (resourceInfo.compareTo(BigDecimal.ZERO) == 0)) {
						if (processCost.compareTo(BigDecimal.ZERO) == 0) {
							rowUnitActualCost = unitMatCost;
						} else if (rowMaterialCost.compareTo(BigDecimal.ZERO) == 0) {
							rowUnitActualCost = unitProCost;
						}
					}
					rowTotalMatAmt = rowTotalMatAmt.add(rowMaterialCost);

					// Order matches getUpdateSql: unit actual, actual, unit material, material,
					// unit processing, processing cost and entry id.
					Object[] recordParam = new Object[7];
					recordParam[0] = rowUnitActualCost;
					recordParam[1] = rowActualCost;
					recordParam[2] = unitMatCost;
					recordParam[3] = rowMaterialCost;
					recordParam[4] = isOminBillType ? unitProCost : info.getUnitProcessCost();
					recordParam[5] = processCost;
					recordParam[6] = entryId;
					updateRecordParamMap.put(entryIdStr, recordParam);

					recordParams.add(recordParam);
					costDetailList
							.add(new Object[] { unitMatCost, rowMaterialCost, entryId, defaultMetriaElemnet });
				} else {// 按子要素计算成本
					for (CostSubElementInfo subElementInfo : subElementInfoList) {
						long id = subElementInfo.getId();
						BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
						BigDecimal subEleNewActCost = subEleUnitCost.multiply(baseQty).setScale(amtPrecision,
								RoundingMode.HALF_UP);// 有符号
						subElementInfo.setTotalActualCost(subElementInfo.getTotalActualCost().add(subEleNewActCost));
						costDetailList.add(new Object[] { subEleUnitCost, subEleNewActCost, entryId, id });
					}

				}
				// Holds [material cost, processing cost, quantity] for the entry in case it
				// receives the rounding difference.
				Object[] cacheParam = new Object[3];
				cacheParam[0] = rowMaterialCost;
				cacheParam[1] = processCost;
				cacheParam[2] = baseQty;
				cacheParamMap.put(entryIdStr, cacheParam);
				
				// 成组件
				String groupValue = groupMap.get(entryIdStr);
				// A group component found in cacheDetailDataSet is handled after the difference
				// step and its ids join the update and balance sets.
				if(StringUtils.isNotBlank(groupValue)){
					InputCalDetailRowInfo groupInfo = JSONUtils.cast(groupValue, InputCalDetailRowInfo.class);
					groupEntryInfoMap.put(entryIdStr, groupInfo);
					entryIdSet.add(Long.valueOf(groupInfo.getEntryID()));
					idSet.add(groupInfo.getId());
				}
				entryIdSet.add(entryId);// 待更新的核算记录分录id
				idSet.add(info.getId());
			}
			String errorMsg = null;
			// Both difference methods return an empty string on success, so only real errors
			// lengthen msg.
			if (subElementInfoList == null) {
				errorMsg = dealEntryCostDiff(rowTotalMatAmt, rowTotalProAmt, cacheParamMap, param, updateRecordParamMap,
						costDetailList, isOminBillType);
			} else {
				errorMsg = dealSubEleDiff(subElementInfoList, costDetailList, gid, cacheParamMap, param);
			}
			msg.append(errorMsg);
			// 处理成组件
			StringBuilder billNos = new StringBuilder();
			// Group components with vouchers are only listed for an error. Others get the main
			// entry's material and processing amounts, after any rounding correction, plus their
			// own fee, manufacturing and resource amounts, divided by their own quantity.
			for (Map.Entry<String, InputCalDetailRowInfo> entry : groupEntryInfoMap.entrySet()) {
				String entryId = entry.getKey();
				InputCalDetailRowInfo groupInfo = entry.getValue();
				boolean isVoucher = groupInfo.isVoucher();
				if(isVoucher){
					billNos.append(groupInfo.getBillNo()).append(',');
				}else {
					if (subElementInfoList == null) {
						// 其他费用 、制造费用 、资源税费 取成组件分录原值
						Object[] recordParam =  updateRecordParamMap.get(entryId);
						Object[] groupRecordParam = new Object[7];
						BigDecimal groupMaterialCost = (BigDecimal)recordParam[3];
						BigDecimal groupProcessCost = (BigDecimal)recordParam[5];
						BigDecimal groupActualCost = groupMaterialCost.add(groupInfo.getFee()).add(groupProcessCost).add(groupInfo.getManufactureCost()).add(groupInfo.getResource());
						BigDecimal groupUnitActualCost = groupActualCost.divide(groupInfo.getBaseQty(), pricePrecision, RoundingMode.HALF_UP);

						groupRecordParam[0] = groupUnitActualCost;
						groupRecordParam[1] = groupActualCost;
						groupRecordParam[2] = recordParam[2];
						groupRecordParam[3] = groupMaterialCost;
						groupRecordParam[4] = recordParam[4];
						groupRecordParam[5] = groupProcessCost;
						groupRecordParam[6] = Long.parseLong(groupInfo.getEntryID());
						recordParams.add(groupRecordParam);
						costDetailList.add(
								new Object[] { unitMatCost, groupMaterialCost, Long.parseLong(groupInfo.getEntryID()), defaultMetriaElemnet });

					} else {
						for (CostSubElementInfo subElementInfo : subElementInfoList) {
							long id = subElementInfo.getId();
							BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
							BigDecimal subEleNewActCost = subEleUnitCost.multiply(groupInfo.getBaseQty()).setScale(amtPrecision,
									RoundingMode.HALF_UP);// 有符号
							costDetailList.add(new Object[] { subEleUnitCost, subEleNewActCost, Long.parseLong(groupInfo.getEntryID()), id });
						}

					}
				}
			}
			if(billNos.length() > 0){
				// 存在已生成凭证的成组件成本记录
				String msgStr = String.format(
						ResManager.loadKDString("第%1$s行存在已生成凭证的成组件成本记录。",
								"CalculateInCostTask_7", "fi-cal-formplugin", new Object[0]),
						i + 1,billNos.substring(0, billNos.length()-1));
				msg.append(msgStr);
			}
			// Cleared for each group so components are not processed again for the next one.
			groupEntryInfoMap.clear();
		}
		
		
		// All writes share this transaction; any exception inside marks it for rollback.
		try (TXHandle tx = TX.required();) {
			try (ShardingHintContext ctx = ShardingHintContext.create(
					"t_cal_calcostrecord",
					new ShardingHintCondition("fcostaccountid" ,  
					FilterType.eq ,costAccountId),
					new ShardingHintCondition("fbookdate" ,  FilterType.ge ,startBookDate),
					new ShardingHintCondition("fbookdate" ,  FilterType.le ,endBookDate)
					);) {
				ctx.set();
				// Collected group messages abort here, before any database write.
				if (msg.length() != 0) {
					tx.markRollback();
					throw new KDBizException(msg.toString());
				} else {
					if (!recordParams.isEmpty()) {
						DB.executeBatch(CommonUtils.getCalDBRouteKey(), getUpdateSql(), recordParams);
					}
					if (!costDetailList.isEmpty()) {
						// The helper is told that positions 2 and 3 hold the entry id and sub
						// element id and positions 0 and 1 the two amounts; it runs before the
						// batch update that uses the same rows.
						DiffSubelementsHelper.completeCostRecordSubentry(costDetailList, 2/* =entryId */,
								3/* =costSubElementId */, new int[] { 0/* =unitActualCost */, 1/* =actualCost */ });
						DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailList);
						// Entry totals are recalculated from the sub element rows only when no
						// entry-level update was prepared, which happens when every processed
						// group used sub elements.
						if (recordParams.isEmpty()) {
							CostElementHelper.calCostRecordAllCost(entryIdSet.toArray(new Long[0]));
						}
					}
					if (!entryIdSet.isEmpty()) {
						updateCostPriceSource(entryIdSet);
					}

					if (!entryIdSet.isEmpty()) {
						boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
						// Under the new balance model a reentrant per-account lock is taken and
						// freed only after the transaction ends; the returned update flags are
						// waited on after the child bill step.
						if (isNewBalance) {
							DLock lock = DLock.createReentrant(costAccountId + "calinbal",
									"fi-cal-calculateincost-dlock-bal");
							// 事务结束后释放锁
							CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(lock));
							try (TraceSpan span = Tracer.create("CalculateInCostTask-newbal", "CalculateInCostTask-newbal")) {
								lock.lock();
								balUpdateOpFlags.addAll(new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.CAL_INCOST));
							}
						} else {
							// Under the older model entry ids are sent in chunks of up to 10000;
							// 25000 ids give 10000, 10000 and 5000.
							BalanceCalculator calculator = new BalanceCalculator();
							List<Set<Long>> list = new ArrayList<Set<Long>>(32);
							int i = 0;
							int max = 10000;
							Set<Long> set = new HashSet<>(1024);
							list.add(set);
							for (Long id : entryIdSet) {
								if (i >= max) {
									i = 0;
									set = new HashSet<>(1024);
									list.add(set);
								}
								set.add(id);
								i++;
							}
							for (Set<Long> splitSet : list) {
								calculator.updateBalance4Others(splitSet.toArray(new Long[splitSet.size()]), BalanceSourceEnum.CAL_INCOST);
							}
						}
					}
					// Updated entries that belong to split records also get their child bills'
					// costs updated.
					Set<Long> splitEntryIdSet = new HashSet<>();
					QFilter q = new QFilter("entry.id", "in", entryIdSet);
					q.and(new QFilter("issplit", "=", Boolean.TRUE));
					QFilter billStatusf = new QFilter("billstatus", "=", "C");
					q.and(billStatusf);
					q.and(new QFilter("entry.material","in", this.matIds));
					DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
							"cal_costrecord",
							"entry.id", q.toArray(), null);
					try {
						for (Row row : dataSet) {
							splitEntryIdSet.add(row.getLong("entry.id"));
						}
					} finally {
						if (dataSet != null) {
							dataSet.close();
						}
					}

					if (!splitEntryIdSet.isEmpty()) {

						new ChildBillCostUpdateHelper(cosTypeMaterialMap, defaultElementIds, isCostRecordDetail)
								.updateChildBillCost(splitEntryIdSet);
					}
					// Custom listeners receive the submitted groups and the cached detail rows
					// after all writes.
					CalCustomEventCallHelper.calRecSumEventCall(paramsList, detailMap, costAccount.getLong("id"));
					BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
					balanceOpInvoker.waitingBalUpdate("cal_bal", balUpdateOpFlags);
				}
			} catch (Exception e) {
				// The collected-message error is caught here too, logged, and thrown again as a
				// new KDBizException with the same message.
				logger.error(e);
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}
	
	/**
	 * Compares the submitted material and processing costs with the sums just computed and puts
	 * the difference on the largest red or blue entry of the group, changing its update row and
	 * cost detail rows in place.
	 */
	private String dealEntryCostDiff(BigDecimal rowTotalMatAmt, BigDecimal rowTotalProAmt,
			Map<String,Object[]> paramMap, CalculateInParams param,
			Map<String,Object[]> updateRecordParamMap,
			List<Object[]> costDetailList, boolean isOminBillType) throws IOException {
		String gid = param.getGatherID();
		BigDecimal materialCost = param.getMaterialCost();// 有符号
		BigDecimal processCost = param.getProcessCost();// 有符号
		// 差异值（有符号）= (汇总值-单据体已更新成本)
		BigDecimal matDiffAmt = materialCost.subtract(rowTotalMatAmt);
		// The processing difference counts only for outsourced bill types; otherwise it is zero.
		BigDecimal proDiffAmt = isOminBillType ? processCost.subtract(rowTotalProAmt)
				: BigDecimal.ZERO;
		
		// 差异之和为0时取绝对值较大的差异，否则取差异之和
		BigDecimal totalDiffAmt = isOminBillType ? matDiffAmt.add(proDiffAmt) : matDiffAmt;
		// A nonzero total is used as is. When the two differences cancel, the larger in absolute
		// value decides the sign: material 0.01 and processing -0.01 give 0.01, since ties go to
		// material.
		BigDecimal maxDiffAmt = (totalDiffAmt.compareTo(BigDecimal.ZERO) == 0)
				? (matDiffAmt.abs().compareTo(proDiffAmt.abs())) >= 0 ? matDiffAmt : proDiffAmt
						: totalDiffAmt;
		
		// The chosen amount only picks the entry; both differences are applied to it separately
		// below.
		if (maxDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
			return "";
		}
		// 取最大红蓝记录承担尾差
		InputCalDetailRowInfo diffEntry = getDiffEntryId(maxDiffAmt, gid);
		if (diffEntry == null) {
			return ResManager.loadKDString("尾差处理失败，未找到合适的记录。", "CalculateInCostTask_9",
					"fi-cal-formplugin", new Object[0]);
		}
		String diffEntryId = diffEntry.getEntryID();
		// The chosen entry comes from the same group key, so its cached values are in this group's
		// map.
		Object[] cacheParam = (Object[])paramMap.get(diffEntryId);
		BigDecimal rowMaterialCost = (BigDecimal) cacheParam[0];// 有符号
		BigDecimal rowProcessCost = (BigDecimal) cacheParam[1];
		BigDecimal rowBaseQty = (BigDecimal) cacheParam[2]; // 有符号
		
		// 更新此条核算记录分录的实际成本、材料、加工成本
			Object[] recordParam = (Object[])updateRecordParamMap.get(diffEntryId);
			
			int pricePrecision = 10;
			BigDecimal actualCost = param.getActualCost();// 有符号
			BigDecimal baseqty = param.getBaseqty();// 有符号
			BigDecimal unitActualCost = param.getUnitActualCost();// 有符号
			if ((baseqty.compareTo(BigDecimal.ZERO) == 0) && (unitActualCost.compareTo(BigDecimal.ZERO) == 0)
					&& (actualCost.compareTo(BigDecimal.ZERO) != 0)) {
				matDiffAmt = matDiffAmt.multiply(new BigDecimal(-1));
				proDiffAmt = proDiffAmt.multiply(new BigDecimal(-1));
			}
			BigDecimal finalMatCost = rowMaterialCost.add(matDiffAmt);
			BigDecimal finalProCost = rowProcessCost.add(proDiffAmt);
			// Units are recomputed from the corrected amounts divided by the entry's own quantity,
			// at 10 decimals.
			BigDecimal finalUnitMatCost = finalMatCost.divide(rowBaseQty, pricePrecision, RoundingMode.HALF_UP);
			BigDecimal finalUnitProCost = finalProCost.divide(rowBaseQty, pricePrecision, RoundingMode.HALF_UP);
			BigDecimal feeInfo = diffEntry.getFee();
			BigDecimal manufactureCostInfo = diffEntry.getManufactureCost();
			BigDecimal resourceInfo = diffEntry.getResource();
			BigDecimal finalActualCost = finalMatCost.add(feeInfo).add(finalProCost).add(manufactureCostInfo)
					.add(resourceInfo);
			BigDecimal finalUnitActualCost = finalActualCost.divide(rowBaseQty, pricePrecision, RoundingMode.HALF_UP);
			// 判断单位实际成本的正负决定能否修改
			if (rowBaseQty.signum() * finalActualCost.signum() < 0) {
				paramMap.remove(diffEntryId);
				return ResManager.loadKDString("物料计算处理尾差时出现了负单位实际成本，计算失败。", "CalculateInCostTask_10",
						"fi-cal-formplugin", new Object[0]);
			}

			// Writing into the shared array also changes the row already added to recordParams.
			recordParam[0] = finalUnitActualCost;
			recordParam[1] = finalActualCost;
			recordParam[2] = finalUnitMatCost;
			recordParam[3] = finalMatCost;
			recordParam[4] = isOminBillType ? finalUnitProCost : diffEntry.getUnitProcessCost();
			recordParam[5] = finalProCost;
			
			// Every cost detail row of this entry gets the corrected material values; entry-level
			// rows carry only the default material element.
			for (Object[] costDetail : costDetailList) {// 更新物料行的成本
				long entryId = (Long) costDetail[2];
				if (entryId == Long.parseLong(diffEntryId)) {
					costDetail[0] = finalUnitMatCost;
					costDetail[1] = finalMatCost;
				}
			}

		return "";
	}
	
	/**
	 * Works out each sub element's difference between the submitted amount and the summed row
	 * amounts and adds it to the chosen entry's row for that sub element.
	 */
	private String dealSubEleDiff(List<CostSubElementInfo> subElementInfoList, List<Object[]> costDetailList,
			String gid,Map<String,Object[]> paramMap, CalculateInParams param) throws IOException {
		BigDecimal maxDiffAmt = BigDecimal.ZERO;
		BigDecimal totalDiffAmt = BigDecimal.ZERO;
		for (CostSubElementInfo subElementInfo : subElementInfoList) {// 计算各子要素的金额差异
			BigDecimal subEleOldTotalAmt = subElementInfo.getActualCost();
			BigDecimal subEleNewTotalAct = subElementInfo.getTotalActualCost();
			BigDecimal diffAmt = subEleOldTotalAmt.subtract(subEleNewTotalAct);
			totalDiffAmt = totalDiffAmt.add(diffAmt);
			subElementInfo.setDiffAmt(diffAmt);
		}
		// When the differences add up to zero the first one with the largest absolute value
		// decides the sign, since ties do not replace it: 0.02 and -0.02 give 0.02. Otherwise the
		// total is used.
		if(totalDiffAmt.compareTo(BigDecimal.ZERO) == 0){
			for (CostSubElementInfo subElementInfo : subElementInfoList) {// 子要素的金额差异取 最大差异 。
				BigDecimal diffAmt = subElementInfo.getDiffAmt();
				if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				if (diffAmt.abs().compareTo(maxDiffAmt.abs()) > 0) {
					maxDiffAmt = diffAmt;
				}
			}
		}else {
			maxDiffAmt = totalDiffAmt;
		}
		
		if (maxDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
			return "";
		}
		// 取最大红蓝记录承担尾差
		InputCalDetailRowInfo diffEntry = getDiffEntryId(maxDiffAmt, gid);
		if (diffEntry == null) {
			return ResManager.loadKDString("尾差处理失败，未找到合适的记录。", "CalculateInCostTask_9",
					"fi-cal-formplugin", new Object[0]);
		}
		
		String diffEntryId = diffEntry.getEntryID();
		
		Object[] cacheParam = paramMap.get(diffEntryId);
		BigDecimal rowBaseQty = (BigDecimal) cacheParam[2]; // 有符号
		
		BigDecimal actualCost = param.getActualCost();// 有符号
		BigDecimal baseqty = param.getBaseqty();// 有符号
		BigDecimal unitActualCost = param.getUnitActualCost();// 有符号
		for(CostSubElementInfo subElementInfo : subElementInfoList){
			BigDecimal subEleOldTotalAmt = subElementInfo.getActualCost();
			BigDecimal subEleNewTotalAct = subElementInfo.getTotalActualCost();
			BigDecimal diffAmt = subEleOldTotalAmt.subtract(subEleNewTotalAct);
			// Sub elements without a difference leave the chosen entry unchanged.
			if (diffAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			if ((baseqty.compareTo(BigDecimal.ZERO) == 0) && (unitActualCost.compareTo(BigDecimal.ZERO) == 0)
					&& (actualCost.compareTo(BigDecimal.ZERO) != 0)) {
				diffAmt = diffAmt.multiply(new BigDecimal(-1));
			}
			long id = subElementInfo.getId();
			for (Object[] costDetail : costDetailList) {
				long entryId = (Long) costDetail[2];
				long subId = (Long) costDetail[3];
				if (id == subId && entryId == Long.parseLong(diffEntryId)) {//更新尾差的子要素成本
					BigDecimal  newActCost = ((BigDecimal)costDetail[1]).add(diffAmt);
					// A new amount with sign opposite to the quantity fails the group instead of
					// storing a negative unit cost.
					if ( rowBaseQty.signum() * newActCost.signum() < 0) {
						paramMap.remove(diffEntryId);
						return ResManager.loadKDString("物料计算处理尾差时出现了负子要素单位实际成本，计算失败。", "CalculateInCostTask_22",
								"fi-cal-formplugin", new Object[0]);
					}
		
					costDetail[1] = newActCost;
					// The unit cost is recomputed from the corrected amount at 10 decimals.
					costDetail[0] = newActCost.divide(rowBaseQty, 10, RoundingMode.HALF_UP);
				}
			}			
		}
		
		return "";
	}
	
	
	/**
	 * Both maps are read and parsed again on every call, one call per group that has a difference.
	 */
	private InputCalDetailRowInfo getDiffEntryId(BigDecimal diffAmt,String gatherId) throws IOException {
		Map bluedetailMap = (Map) SerializationUtils.fromJsonString((String) getPageCache().get("BLUEMAXVALUEMAP"), HashMap.class);
		Map reddetailMap = (Map) SerializationUtils.fromJsonString((String) getPageCache().get("REDMAXVALUEMAP"), HashMap.class);
		InputCalDetailRowInfo blueRowInfo = null;
		InputCalDetailRowInfo redRowInfo = null;
		if (bluedetailMap.get(gatherId) != null) {
			blueRowInfo = JSONUtils.cast(bluedetailMap.get(gatherId).toString(),
					InputCalDetailRowInfo.class);
		}
		if (reddetailMap.get(gatherId) != null) {
			redRowInfo = JSONUtils.cast(reddetailMap.get(gatherId).toString(),
					InputCalDetailRowInfo.class);
		}
		InputCalDetailRowInfo rowInfo;

		// A negative difference prefers the largest red row and a non-negative one the largest
		// blue row; each falls back to the other kind when the preferred one is absent.
		if (diffAmt.compareTo(BigDecimal.ZERO) < 0) {// 差异为负时优先取最大红字记录
			rowInfo = redRowInfo == null ? blueRowInfo : redRowInfo;
		} else {
			rowInfo = blueRowInfo == null ? redRowInfo : blueRowInfo;
		}

		if (rowInfo != null && rowInfo.getEntryID() != null) {
			return rowInfo;
		}
		return null;
	}
	
	/**
	 * Re-reads the audited entries among the given ids and sets their cost price source to the
	 * enum's combined value, using the parameter order of the enum's SQL.
	 */
	private void updateCostPriceSource(Set<Long> entryIdSet) {
		List<Object[]> sqlParams = new ArrayList<Object[]>(16);
		QFilter pricesourceqf = new QFilter("entry.id", "in", entryIdSet);
		
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		pricesourceqf.and(billStatusf);
		pricesourceqf.and(new QFilter("entry.material","in", this.matIds));
		DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord",
				"entry.id as entryid,entry.costpricesource as costpricesource",
				pricesourceqf.toArray(), null);
		try {
			for (Row pricesourced : pricesourceds) {
				Long entryid = pricesourced.getLong("entryid");
				String oldcostpricesource = pricesourced.getString("costpricesource");// 价格来源，
				// The new value is derived from the old one together with the inbound summary
				// calculation type.
				String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource,
						CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue());
				sqlParams.add(new Object[] { newcostpricesource,
						CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getDesignated(), entryid });
			}
			if (sqlParams.size() > 0) {
				DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(),
						sqlParams);
			}
		} finally {
			if (pricesourceds != null) {
				pricesourceds.close();
			}
		}
	}
	
	/**
	 * 构建成本类型下物料与成本要素的对应关系 <br>
	 * @return 包含cosTypeMaterialMap的结果
	 */
	private Map<String, Object> buildCostDetailMap() {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		Set<Long> marerialIdSet = new HashSet<Long>(16);
		Set<Object> marerialIdObjSet = (Set<Object>) SerializationUtils
				.fromJsonString((String) getPageCache().get("MATERIALIDSET"), HashSet.class);
		Long tmpMatId;
		for (Object matObj : marerialIdObjSet) {
			// Ids that come back from JSON as Integer are widened to Long; anything else is cast
			// to Long directly.
			if (matObj instanceof Integer) {
				tmpMatId = Long.valueOf(((Integer) matObj).intValue());
			} else {
				tmpMatId = (Long) matObj;
			}
			marerialIdSet.add(tmpMatId);
		}
		
		long costTypeId = getCostTypeId();
		long calOrgId = costAccount.getLong("calorg");
		Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calOrgId,
				new Long[] { costTypeId }, marerialIdSet.toArray(new Long[marerialIdSet.size()]));
		returnMap.put("cosTypeMaterialMap", cosTypeMaterialMap);
		return returnMap;
	}
	
	private Long getCostTypeId() {
		long costTypeId = costAccount.getLong("costtype");
		return costTypeId;
	}
	
	
	/**
	 * Placeholders in order: unit actual, actual, unit material, material, unit processing,
	 * processing cost and entry id, matching the seven-element arrays built in calculate.
	 */
	private String getUpdateSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cal_calcostrecordentry set ");
		sql.append(" funitactualcost = ? ,factualcost = ?, ");
		sql.append(" funitmaterialcost = ?,fmaterialcost = ?, ");
		sql.append(" funitprocesscost = ?,fprocesscost = ? ");
		sql.append(" where fentryid = ? ");
		return sql.toString();
	}
	
	/**
	 * Placeholders in order: unit cost, amount, entry id and sub element id, matching
	 * costDetailList rows.
	 */
	private String getCostRecordDetailSql() {
		return " update t_cal_costrecord_detail set funitactualcost = ?, factualcost = ? where fentryid = ? and fcostsubelementid = ?";
	}
	
	private Map<String, String> getPageCache() {
		return this.cacheMap;
	}
	
	/**
	 * 将id集合按大小为100000切分成多批
	 * 
	 * @param ids
	 * @return
	 */
	private List<Set<Long>> getBatchIdList(Set<Long> ids) {
		// Starts a new set whenever the running count is a multiple of BATCH_SIZE, the first id
		// included; an empty input returns an empty list.
		List<Set<Long>> balIdsArray = new ArrayList<Set<Long>>(16);
		Set<Long> balIds = null;
		long index = 0L;
		for (Long id : ids) {
			if (index % BATCH_SIZE == 0L){
				balIds = new HashSet<>();
				balIdsArray.add(balIds);
			}
			if (balIds != null) {
				balIds.add(id);
			}
			index += 1L;
		}
		return balIdsArray;
	}
	
}
