/*
 * Drives the period-end close form for accounting orgs. The form lists one row per accounting org,
 * accounting system and owner, and lets the user close or reopen the selected rows. On a close,
 * rows are validated, confirmations are shown where needed, and each distinct owner is locked with
 * a distributed lock; the close then runs through CloseAccountFacade in-process, or as a scheduled
 * job when the row count reaches a configured batch size. A reopen first looks for cost or
 * difference calculations from the last 24 hours. If it finds any, it asks for confirmation and
 * hands the rows and report ids to confirmCallBack through the page cache. Progress text is read
 * from page-cache keys by onProgress.
 */
package kd.fi.cal.formplugin.account;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.CloseAccountParamBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.base.ResourceManagerWrapper;
import kd.fi.cal.formplugin.queryscheme.QuerySchemeHolder;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Listens to its own progress bar for status text and to the multi-org picker so that the picker
 * only offers orgs that have an accounting system.
 */
public class CloseAccountPlugin extends SchemeSettingPlugin implements ProgresssListener, BeforeF7SelectListener{


	private static final Log logger = LogFactory.getLog(CloseAccountPlugin.class);
	/**
	 * The progress bar is hidden in afterBindData and reports through onProgress.
	 */
	private static final String KEY_PROGRESSBAR = "progressbarap";
	/**
	 * onProgress reads the literal strings "progress" and "startprogress", which equal these two
	 * keys, so the constants and those literals must change together.
	 */
	public static final String CACHEKEY_PROGRESS = "progress";
	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
	public static final String KEY_ENTRYENTITY = "entryentity";
	public static final String CHECKENTRY = "checkentry";
	public static final String MULCALORG = "mulcalorg";
	public static final String QUERY = "query";
	public static final String DOACCOUNT = "doaccount";
	public static final String UNDOACCOUNT = "undoaccount";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addItemClickListeners(new String[] { "itemsbar" });
		// onProgress is only called once the form listens to its progress bar.
		((ProgressBar) this.getView().getControl(KEY_PROGRESSBAR)).addProgressListener(this);

		addF7Listener(this,MULCALORG);
	}

	/**
	 * Controls not found on the form come back null and are skipped, so a missing key is ignored
	 * rather than failing registration.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name){
		for (String name : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
			if(null != f7Control){
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e){
		String key = e.getProperty().getName();
		// Only the multi-org field is filtered. Other F7 fields open unfiltered.
		if(MULCALORG.equals(key)){
			// Returns null when the user has permission on all orgs. That null is passed straight
			// on as the org list.
			List<Long> orgList = getAllPermOrgs();
			DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(orgList,null);
			Set<Long> calorgSet = new HashSet<>();
			for (DynamicObject accSysInfo : accSysColl) {
				calorgSet.add(accSysInfo.getLong("calorgid"));
			}
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id","in",calorgSet));
		}
	}

	/**
	 * The refresh button rebuilds both the owner grid and the check-item list. openall and
	 * closeall set every check row's ischeck flag to true or false.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("btn_refresh".equals(evt.getItemKey())) {
			refresh();
		}else if("bar_querylog".equals(evt.getItemKey())){
			queryLog();
		}
		else if("openall".equals(evt.getItemKey())){
			changeCheckEntryStatus(true);
		}
		else if("closeall".equals(evt.getItemKey())){
			changeCheckEntryStatus(false);
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		FormOperate formOperate = (FormOperate) event.getSource();
		String key = formOperate.getOperateKey();
		// Saving a scheme is cancelled with a tip when no owner row is selected in the grid.
		if ("savescheme".equals(key)) {
			EntryGrid entryGrid = (EntryGrid)getControl(KEY_ENTRYENTITY);
			int[] selectedRowIndexs = entryGrid.getSelectRows();
			if (selectedRowIndexs.length == 0) {
				this.getView()
					.showTipNotification(ResManager.loadKDString("请选择需要关账的货主。", "CloseAccountPlugin_9", "fi-cal-formplugin", new Object[0]));
				event.setCancel(true);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String key = event.getOperateKey();
		// The query operation rebuilds the owner grid from the current org selection.
		if (QUERY.equals(key)) {
			loadGrid();
		} else if (DOACCOUNT.equals(key)) {
			DynamicObject closeAcctDyc = (DynamicObject)this.getModel().getDataEntity(true);
			// If the builder reports an inventory-date update for "A" or "B", the user must
			// confirm first. The close then continues only from confirmCallBack under the
			// "updateInvDate" id, so this branch returns.
			if (CloseAccountParamBuilder.isUpdateInvDate(closeAcctDyc,"A") || CloseAccountParamBuilder.isUpdateInvDate(closeAcctDyc,"B")) {
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("updateInvDate", this);
				String loadKDString = ResManager.loadKDString("未校验库存未审核状态单据时，关账默认将暂存、提交状态的库存与核算单据记账日期修改为关账日期后一天，是否确认关账？","CloseAccountPlugin_8","fi-cal-formplugin");
				this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
				return;
			}
			// False means a confirm about future close dates is on screen. The close resumes from
			// the "closeDateConfirm" callback instead.
			if(!checkCloseAccountDate()){
				return;
			}
			// Null means no selected row passed validation. Failing rows already carry result "B"
			// and a log message.
			int[] legalSelectIndexs = checkCloseDate();
			if (legalSelectIndexs != null) {
				closeAccount(legalSelectIndexs);
			}
		} else if (UNDOACCOUNT.equals(key)) {
			// Only rows that pass the reopen checks go on. checkCostSysIsCalc then either reopens
			// them at once or asks for confirmation first.
			int[] legalSelectIndexs =CheckUnCloseDate();

			if (legalSelectIndexs != null && legalSelectIndexs.length > 0){
				checkCostSysIsCalc(legalSelectIndexs);
			}
		}

	}

	/**
	 * Collects the orgs and row indexes of the rows to reopen, then looks for calculation records
	 * of those orgs in three report entities. If any exist, it shows a per-org confirmation and
	 * caches what confirmCallBack needs. Otherwise it reopens the rows directly. Rows whose calorg
	 * is not a DynamicObject keep their index but add no org.
	 */
	private void checkCostSysIsCalc(int[] legalSelectIndexs) {
		Set<Long> orgSet = new HashSet<>(legalSelectIndexs.length);
		StringJoiner indexCache = new StringJoiner(",");
		for(int index : legalSelectIndexs){
			Object rawObject = this.getModel().getValue("calorg",index);
			if(rawObject instanceof  DynamicObject){
				Long org = (Long)((DynamicObject) rawObject).getPkValue();
				orgSet.add(org);
			}
			// Every row index is kept, comma-joined, for example "0,3,5". confirmCallBack splits
			// this string back into the row array after a Yes.
			indexCache.add(String.valueOf(index));
		}

		Calendar calendar = Calendar.getInstance();
		// The look-back window is the 24 hours before now. For example, a call at 10:00 only
		// counts records from 10:00 of the previous day on.
		calendar.add(Calendar.HOUR_OF_DAY, -24);
		Date time = calendar.getTime();
		// 查询 追差计算记录
		QFilter filter = new QFilter("org", "in", orgSet);
		filter.and("type", "=", "2");
		filter.and("calcdate", ">=", time);
		filter.and("billtype", "=", "2");


		// Each source tags its rows with constant flags. Restore records carry costcalc 0 and
		// diffcalc 1. The aca and sca records carry costcalc 1 and diffcalc 0. This lets the later
		// union and group-by tell the two kinds apart.
		DataSet dataSet = QueryServiceHelper.queryDataSet("checkCostSysIsCalc_diff_alloc_algoKey", "sca_restore_calcreport", "id,org,org.name as orgname,0 as costcalc,1 as diffcalc", new QFilter[]{filter}, null);

		// 查询 ACA计算记录
		DataSet acaDs = QueryServiceHelper.queryDataSet("checkCostSysIsCalc_cost_calc_aca_algoKey", "aca_calcreport", "id,org,org.name as orgname,1 as costcalc,0 as diffcalc", new QFilter[]{filter}, null);

		// 查询 SCA计算记录
		QFilter calcFilter = new QFilter("accountorg", "in", orgSet);
		// sca_calcreport uses different field names: accountorg, reporttype and starttime.
		// accountorg is aliased to org so that its columns line up with the other two sources in
		// the unions.
		calcFilter.and("reporttype", "=", "1");
		calcFilter.and("starttime", ">=", time);
		calcFilter.and("type", "=", "2");

		DataSet scaDs = QueryServiceHelper.queryDataSet("checkCostSysIsCalc_cost_calc_sca_algoKey", "sca_calcreport", "id,accountorg org,accountorg.name as orgname,1 as costcalc,0 as diffcalc", new QFilter[]{calcFilter}, null);
		// 获取计算的所有记录
		DataSet costCalcDs = scaDs.union(acaDs).distinct();
		// The map is built from copies. The original dataSet and costCalcDs are unioned again
		// below for the per-org summary.
		DataSet ds = costCalcDs.copy().union(dataSet.copy());
		Map<String,List<Long>> orgCalcReportMap = new HashMap<>(16);
		// 获取组织与对应的结果
		for (Row row : ds) {
			if("0".equals(row.getString("costcalc")) && "0".equals(row.getString("diffcalc"))){
				continue;
			}
			Long org = row.getLong("org");
			Long id = row.getLong("id");
			// Keys are org ids as strings. They survive the JSON round-trip through the page cache
			// and match the String.valueOf lookup in confirmCallBack.
			orgCalcReportMap.computeIfAbsent(org.toString(),k->new ArrayList<>(16)).add(id);
		}
		// Grouping by org and taking the max of each flag gives 1 when the org has at least one
		// record of that kind. For example, an org with one aca record and one restore record
		// yields costcalc 1 and diffcalc 1. Its line then names both calculations, joined by "、".
		DataSet finish = dataSet.union(costCalcDs).groupBy(new String[]{"org", "orgname"}).max("costcalc").max("diffcalc")
				.finish();
		if(!finish.isEmpty()){
			// 存在计算
			final String COST_CALC_STR = "1";
			// 判断结果
			StringBuilder stringBuilder = new StringBuilder();
			for (Row row : finish) {
				// Each org's line starts with its name and a full-width colon, followed by the
				// messages for the calculation kinds found.
				stringBuilder.append(row.getString("orgname")).append("："); //追差计算与核算体系计算
				String costCalcStr = row.getString("costcalc");
				String diffCalcStr = row.getString("diffcalc");
				if(COST_CALC_STR.equals(costCalcStr)){
					stringBuilder.append(ResourceManagerWrapper.getCostCalcMsg());
				}
				if(COST_CALC_STR.equals(diffCalcStr)){
                    if(stringBuilder.toString().contains(ResourceManagerWrapper.getCostCalcMsg())){
                        stringBuilder.append("、");
                    }
					stringBuilder.append(ResourceManagerWrapper.getDiffCalcMsg());
				}
				stringBuilder.append(System.lineSeparator());
			}
			// The reopen waits for the user's Yes. The row indexes and the org-to-report-id map
			// are cached here because the callback runs in a later request.
			if(stringBuilder.length() > 0){
				stringBuilder.append(ResourceManagerWrapper.getCalcMsg());
				String showMsg = stringBuilder.toString();
				this.getView().getPageCache().put("unCloseAccountIndexCache",indexCache.toString());
				this.getView().getPageCache().put("orgCalcReportMapCache", SerializationUtils.toJsonString(orgCalcReportMap));
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("unCloseAccountConfirm",this);
				this.getView().showConfirm(showMsg, null, MessageBoxOptions.YesNo, null,callBackListener , null, "");
			}
		}else {
			//直接执行反关账
			unCloseAccount(legalSelectIndexs);
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The check-item list is filled from the data-check task when the form's data is first
		// created.
		loadCheckItemList();
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		loadGrid();
		// The progress bar is hidden until something shows it.
		this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_PROGRESSBAR });
		// Filling the grid would otherwise leave the model marked as changed by the user.
		this.getView().getModel().setDataChanged(false);
	}

	/**
	 * Maps the two cache entries to bar state. With no start flag, the bar shows 0 and "not
	 * started". Otherwise the bar shows the cached percentage (0 if absent) and "in progress", or
	 * "done" at 100 or more. A start flag of "false" overrides the text with "cancelled". For
	 * example, flag "true" with progress "100" gives 100 and "done". Flag "false" with "40" gives
	 * 40 and "cancelled".
	 */
	public void onProgress(ProgressEvent e) {
		String startProgress = (String)this.getPageCache().get("startprogress");
		if (StringUtils.isEmpty(startProgress)) {
			e.setProgress(0);
			e.setText(ResManager.loadKDString(" 未开始 ", "CloseAccountPlugin_0", "fi-cal-formplugin", new Object[0]));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...", "CloseAccountPlugin_1", "fi-cal-formplugin", new Object[0]);
		String cacheProgress = (String)this.getPageCache().get("progress");
		if (!StringUtils.isEmpty(cacheProgress)) {
			// Integer.parseInt throws NumberFormatException on a cached value that is not numeric.
			progress = Integer.parseInt(cacheProgress);
		}
		if (progress >= 100) {
			text = ResManager.loadKDString(" 完成 ", "CloseAccountPlugin_2", "fi-cal-formplugin", new Object[0]);
		}
		if ("false".equals(startProgress)) {
			text = ResManager.loadKDString("已取消执行 ", "CloseAccountPlugin_3", "fi-cal-formplugin", new Object[0]);
		}
		e.setProgress(progress);
		e.setText(text);
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		// After a Yes to the inventory-date prompt, the rows are validated again. The future-date
		// confirmation can still interrupt here; if it does, "closeDateConfirm" later finishes the
		// close.
		if (e.getCallBackId().equals("updateInvDate") && MessageBoxResult.Yes.equals(result)) {
			int[] legalSelectIndex = checkCloseDate();
			if(!checkCloseAccountDate()){
				return;
			}
			if (legalSelectIndex != null) {
				closeAccount(legalSelectIndex);
			}
		}
		// The user has accepted close dates later than today, so the rows are validated and closed
		// without asking again.
		if (e.getCallBackId().equals("closeDateConfirm") && MessageBoxResult.Yes.equals(result)) {
			int[] legalSelectIndex = checkCloseDate();
			if (legalSelectIndex != null) {
				closeAccount(legalSelectIndex);
			}
		}
		// Rebuilds the row indexes cached by checkCostSysIsCalc, reopens those rows, and then
		// marks the related task records. For example, "0,3,5" becomes [0, 3, 5].
		if (e.getCallBackId().equals("unCloseAccountConfirm") && MessageBoxResult.Yes.equals(result)) {
			String confirmCache = this.getView().getPageCache().get("unCloseAccountIndexCache");
			String[] split = confirmCache.split(",");
			int[] legalSelectIndexs = new int[split.length];
			for (int i = 0;i < split.length;i++){
				legalSelectIndexs[i] = Integer.parseInt(split[i]);
			}
			unCloseAccount(legalSelectIndexs);
			Map<String,List<Long>> orgCalcReportMap = SerializationUtils.fromJsonString(this.getView().getPageCache().get("orgCalcReportMapCache"),Map.class);
			for(int index : legalSelectIndexs){
				Long calOrg = (Long) ((DynamicObject) this.getModel().getValue("calorg",index)).getPkValue();
				// The lookup uses the same string form of the org id that checkCostSysIsCalc used
				// when it built the map.
				List<Long> reportIds = orgCalcReportMap.get(String.valueOf(calOrg));
				if (reportIds == null || reportIds.isEmpty()){
					continue;
				}
				logger.info("获取到报告ID集合==>{}",reportIds.size());
				// Kept per row. Any task record whose wizard page the user may not open sets the
				// row's log message. All three cases use the same message text.
				String logMessage = null;
				// Loads the task records of every calculation report found for this org in the
				// 24-hour window.
				DynamicObject[] load = BusinessDataServiceHelper.load("sca_taskrecord", "id,status,nextpage", new QFilter[]{new QFilter("reportid", "in", reportIds)});
				if (load.length > 0){
					// The three wizard permissions are checked once per org, before the records
					// are walked.
					long userId = Long.parseLong(RequestContext.get().getUserId());
					boolean acaCalcPermission = hasPermission(userId, calOrg, "aca_terminalcalwizards");
					boolean scaCalcPermission = hasPermission(userId, calOrg, "sca_wipcalwizards");
					boolean diffPermission = hasPermission(userId, calOrg, "sca_differencecalcwizards");
					for(DynamicObject dynamicObject : load){
						String nextPage = dynamicObject.getString("nextpage");
						if ("aca_terminalcalcend".equals(nextPage) && !acaCalcPermission) {
							logMessage = ResourceManagerWrapper.getNoDiffCalcPerm();
						}else if ("sca_finishcalend".equals(nextPage) && !scaCalcPermission) {
							logMessage = ResourceManagerWrapper.getNoDiffCalcPerm();
						}else if ("sca_restorecalcend".equals(nextPage) && !diffPermission) {
							logMessage = ResourceManagerWrapper.getNoDiffCalcPerm();
						}else {
							// Records on a page the user has permission for, or on any other page,
							// get status "99". Records the user lacks permission for keep their
							// status.
							dynamicObject.set("status", "99");
						}
						logger.info("更新taskrecord,id==>{},状态==>{}",dynamicObject.getString("id"), dynamicObject.getString("status"));
					}
					// All loaded records are saved, including those whose status was left
					// unchanged.
					SaveServiceHelper.update(load);
				}
				if (logMessage != null){
					this.getModel().setValue("log",logMessage,index);
				}
			}
		}
	}

	/**
	 * A checkPermission result above zero is treated as granted. doValidate uses the same
	 * convention.
	 */
	private boolean hasPermission(long userId, long calOrg, String permissionKey){
		return PermissionServiceHelper.checkPermission(userId,"DIM_ORG",calOrg,"/KIUHEXROK3D",permissionKey, "4730fc9f000025ae") > 0;
	}

	@Override
	protected void afterSelScheme() {
		// After switching schemes, the existing rows get fresh dates and empty results, and the
		// previous check flags are put back onto a reloaded check list.
		super.afterSelScheme();
		reloadDycData();
		setCheckItem();
	}

	@Override
	protected void afterAddScheme() {
		super.afterAddScheme();
		// A newly added scheme gets a fully rebuilt grid and check list.
		refresh();
	}

	private void closeAccount(int[] legalSelectIndexs) {
		// The threshold counts selected rows, not distinct owners. With a batch size of 50, for
		// example, 50 rows go to the scheduled job and 49 rows close in-process.
		int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CLOSE_ACCOUNT_BATCH_SIZE);
		if (legalSelectIndexs.length >= batchSize) {
			doBatchCloseAccount(legalSelectIndexs);
		} else {
			doCloseAccount(legalSelectIndexs);
		}
	}



	/**
	 * Runs the close synchronously. It locks the owners, closes them, reloads their last close
	 * date and writes "A" or "B" per row. The finally block releases every lock taken, including
	 * the partial set left when tryLock throws partway through.
	 */
	private void doCloseAccount(int[] legalSelectIndexs){
		List<String> lockList = new ArrayList<>(16);
		try {
			tryLock(legalSelectIndexs,lockList);
			CloseAccountParam[] params = buildCloseAccountParams(legalSelectIndexs);

			// 进行关账
			Map<Long, String> failMap = new CloseAccountFacade().doCloseAccount(params);

			// 重新加载已结束关账的关账日期
			loadSuccessEntry(legalSelectIndexs);
			// 更新执行结果
			updateEntryResult(legalSelectIndexs, failMap, true);

			this.getView().showTipNotification(ResManager.loadKDString("关账请求已提交处理，请查看日志。","CloseAccountPlugin_6","fi-cal-formplugin"));
		}catch (Exception e){
			// Any exception, including the lock-conflict KDBizException from tryLock, ends as a
			// tip showing the exception message.
			this.getView().showTipNotification(ResManager.loadKDString(e.getMessage(), "CloseAccountPlugin_13", "fi-cal-formplugin", new Object[0]));
		}finally {
			closeLock(lockList);
		}
	}

	/**
	 * Closes through a scheduled job. Locks are not released here in a finally block: their ids go
	 * to the job in the "locks" parameter together with the close params. A failed lock attempt
	 * releases them inside tryLockWithBatch, and any other exception releases them in the catch.
	 */
	private void doBatchCloseAccount(int[] legalSelectIndexs){
		List<String> lockList = new ArrayList<>(16);
		try {
			tryLockWithBatch(legalSelectIndexs,lockList);
			CloseAccountParam[] params = buildCloseAccountParams(legalSelectIndexs);
			// 提交关账定时任务，进行关账
			dispatchTask(lockList, params);
			this.getView().showTipNotification(ResManager.loadKDString("关账请求已提交，请查看日志或刷新界面。","CloseAccountPlugin_26","fi-cal-formplugin"));
		}catch (Exception e){
			closeLock(lockList);
			this.getView().showTipNotification(ResManager.loadKDString(e.getMessage(), "CloseAccountPlugin_13", "fi-cal-formplugin", new Object[0]));
		}
	}

	/**
	 * The job gets two parameters: "locks" holds the lock ids taken for the owners, and
	 * "closeParams" holds the close params. The job type comes from a database parameter,
	 * upper-cased. The task class is named by a string, so renaming CloseAccountTask would break
	 * the dispatch without a compile error. The job runs as the current user.
	 */
	public void dispatchTask(List<String> lockList,CloseAccountParam[] params) {
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("locks", lockList);
		paramMap.put("closeParams",Arrays.asList(params));

		JobInfo job = new JobInfo();
		String opName = String.format(ResManager.loadKDString("关账;操作人:“%1$s”", "CloseAccountPlugin_25", "fi-cal-formplugin", new Object[0]), RequestContext.get().getUserName());
		job.setName(opName);
		job.setMsgContent(opName);
		job.setTaskDefineId("5HYS=FMT3S1Q");
		job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE,null).toUpperCase()));

		job.setParams(paramMap);
		job.setAppId("cal");
		job.setTaskClassname("kd.fi.cal.formplugin.account.CloseAccountTask");
		job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		JobClient.dispatch(job);
	}

	/**
	 * 构造CloseAccountParam
	 */
	private  CloseAccountParam[] buildCloseAccountParams(int[] legalSelectIndexs){
		DynamicObject closeAcctDyc = (DynamicObject)this.getModel().getDataEntity(true);
		CloseAccountParamBuilder closeAccountParamBuilder = new CloseAccountParamBuilder(closeAcctDyc);
		Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
		closeAccountParamBuilder.setQuerySchemeId(querySchemeId);
		CloseAccountParam[] params = closeAccountParamBuilder.build(legalSelectIndexs);
		return params;
	}

	/**
	 * 关闭锁
	 */
	private static void closeLock( List<String> lockList) {
		for (String lock : lockList) {
			if(lock!=null){
				DLock.forceUnlock(new String[]{lock});
			}
		}
	}

	/**
	 * Rows are first collapsed to distinct owners, so an owner on several rows is locked once. The
	 * lock id is "CloseAccount" plus the owner id; owner 1001, for example, gets
	 * "CloseAccount1001". On a conflict it throws with the owner's name. Locks already taken stay
	 * in lockList for the caller's finally block.
	 */
	private void tryLock(int[] legalSelectIndexs,List<String> lockList) {
		// 加锁
		Map<Long, String> ownerMap = new HashMap<>(16);
		for (int i = 0; i < legalSelectIndexs.length; i++) {
			DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", legalSelectIndexs[i]);
			ownerMap.put(ownerObject.getLong("id"), ownerObject.getString("name"));
		}
		for (Map.Entry<Long, String> entry : ownerMap.entrySet()) {
			String lockId = "CloseAccount" + entry.getKey();
			DLock lock = DLock.createReentrant(lockId, ResManager.loadKDString("关账锁", "CloseAccountPlugin_20", "fi-cal-formplugin", new Object[0]));
			if (!lock.tryLock()) {
				String msgStr = MessageFormat.format(ResManager.loadKDString("货主“{0}”正在进行关账，请稍候。", "CloseAccountPlugin_11", "fi-cal-formplugin", new Object[0]), entry.getValue());
				throw new KDBizException(msgStr);
			}
			lockList.add(lockId);
		}
	}

	/**
	 * 批量关账占有锁
	 */
	private void tryLockWithBatch(int[] legalSelectIndexs,List<String> lockList) {
		// 加锁
		Map<Long, String> ownerMap = new HashMap<>(16);
		for (int i = 0; i < legalSelectIndexs.length; i++) {
			DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", legalSelectIndexs[i]);
			ownerMap.put(ownerObject.getLong("id"), ownerObject.getString("name"));
		}
		for (Map.Entry<Long, String> entry : ownerMap.entrySet()) {
			String lockId = "CloseAccount" + entry.getKey();
			DLock lock = DLock.createReentrant(lockId, ResManager.loadKDString("关账锁", "CloseAccountPlugin_20", "fi-cal-formplugin", new Object[0]));
			if (!lock.tryLock()) {
				closeLock(lockList);//锁失败时，解锁之前锁
				lockList.clear();
				String msgStr = MessageFormat.format(ResManager.loadKDString("货主“{0}”正在进行关账，请稍候。", "CloseAccountPlugin_11", "fi-cal-formplugin", new Object[0]), entry.getValue());
				throw new KDBizException(msgStr);
			} else {
				lockList.add(lockId);//加锁完以后锁id放于容器中
			}
		}
	}

	/**
	 * Checks that no owner is currently locked by a close, then reopens the rows through the
	 * facade. It writes "C" for success and "D" for failure, with the facade's message in the log.
	 */
	private void unCloseAccount(int[] legalSelectIndexs) {
		checkIsCloseAccount(legalSelectIndexs);
		DynamicObject closeAcctDyc = (DynamicObject)this.getModel().getDataEntity(true);
		CloseAccountParamBuilder closeAccountParamBuilder = new CloseAccountParamBuilder(closeAcctDyc);
		Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
		closeAccountParamBuilder.setQuerySchemeId(querySchemeId);
		CloseAccountParam[] params = closeAccountParamBuilder.build(legalSelectIndexs);
		// 进行反关账
		Map<Long, String> failMap = new CloseAccountFacade().doUnCloseAccount(params);

		loadSuccessEntry(legalSelectIndexs);
		// 更新执行结果
		updateEntryResult(legalSelectIndexs, failMap, false);
		this.getView().showTipNotification(ResManager.loadKDString("反关账请求已提交处理，请查看日志。","CloseAccountPlugin_7","fi-cal-formplugin"));
	}

	/**
	 * Probes each owner's close lock by taking it and releasing it in finally. The lock ids match
	 * tryLock, so a close in progress, in-process or in a batch job holding the locks, makes the
	 * reopen fail with the owner's name.
	 */
	private void checkIsCloseAccount(int[] legalSelectIndexs) {
		List<String> lockList = new ArrayList<>(legalSelectIndexs.length);
		try {
			// 加锁
			Map<Long, String> ownerMap = new HashMap<>(16);
			for (int i = 0; i < legalSelectIndexs.length; i++) {
				DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", legalSelectIndexs[i]);
				ownerMap.put(ownerObject.getLong("id"), ownerObject.getString("name"));
			}
			for (Map.Entry<Long, String> entry : ownerMap.entrySet()) {
				String lockId = "CloseAccount" + entry.getKey();
				DLock lock = DLock.createReentrant(lockId, ResManager.loadKDString("关账锁", "CloseAccountPlugin_20", "fi-cal-formplugin", new Object[0]));
				if (!lock.tryLock()) {
					String msgStr = MessageFormat.format(ResManager.loadKDString("货主“{0}”正在进行关账，不能进行反关账。", "CloseAccountPlugin_27", "fi-cal-formplugin", new Object[0]), entry.getValue());
					throw new KDBizException(msgStr);
				}
				lockList.add(lockId);
			}
		}finally {
			// Locks taken before a conflict are released here as well, so the probe never leaves a
			// lock behind.
			closeLock(lockList);
		}
	}

	/**
	 * Rebuilds the owner rows and the check-item list together.
	 */
	private void refresh() {
		loadGrid();
		loadCheckItemList();
	}

	/**
	 * Rebuilds the owner grid. It takes the orgs chosen in the multi-org field, or all permitted
	 * orgs if none are chosen. It fetches their accounting systems and keeps only the orgs that
	 * getCalOrgIds returns. It then creates one row per system entry with the owner, system, org,
	 * default close date and last close date.
	 */
	private void loadGrid() {
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection mulcalorg = (DynamicObjectCollection)this.getModel().getValue(MULCALORG);
		List<Long> orgList;
		if (mulcalorg != null && !mulcalorg.isEmpty()) {
			orgList = new ArrayList<>(mulcalorg.size());
			for (DynamicObject org : mulcalorg) {
				// fbasedataid_id holds the org id in each entry of the multi-select base-data
				// collection.
				orgList.add(org.getLong("fbasedataid_id"));
			}
		} else {
			orgList = getAllPermOrgs();
		}
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		Set<String> calorg_calsys_ownerid = new HashSet<>();
		DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(orgList, null);
		// The old rows were already deleted, so an org list with no accounting systems leaves the
		// grid empty.
		if (accSysColl.size() == 0) {
			return;
		}
		Set<Long> ownerIdSet = new HashSet<>();
		Set<Long> calorgSet = new HashSet<>();
		for (DynamicObject accSysInfo : accSysColl) {
			ownerIdSet.add(accSysInfo.getLong("ownerid"));
			calorgSet.add(accSysInfo.getLong("calorgid"));
		}

		//过滤掉建账组织下面的子组织之类的
		Long[] calOrgIds = AccountingSysHelper.getCalOrgIds(calorgSet);
		// Removes org ids from the set that getCalOrgIds does not return. Rows whose calorgid is
		// no longer in the set are skipped below.
		calorgSet.retainAll(Arrays.asList(calOrgIds));

		Map<Long, Date> calOrgIdCurPeriodMaxEndateMap = CloseAccountParamBuilder.getCalOrgCurPeriodMaxEndDateMap(calorgSet);
		// 通过货主id查找对应最后一次的已经关账的关账基础信息集合
		Map<Long, DynamicObject> ownerIdLastCloseAccountDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIdSet);
		List<DynamicObject> hasAccountAccSysDycs = new ArrayList<> (16);
		for (DynamicObject accSysDyc : accSysColl) {
			Long calorgid = accSysDyc.getLong("calorgid");
			if (! calorgSet.contains(calorgid)){
				continue;
			}
			Long ownerid = accSysDyc.getLong("ownerid");
			long calsysid = accSysDyc.getLong("id");
			// For example, org 100, system 200 and owner 300 give the key "100#200#300". Rows are
			// de-duplicated on this key only when the account-range parameter is enabled.
			String groupKey = calorgid + "#" + calsysid + "#" + ownerid;//核算组织加上核算体系加上货主
			if (accountrange_enable && calorg_calsys_ownerid.contains(groupKey)) {
				continue;
			}
			calorg_calsys_ownerid.add(groupKey);
			hasAccountAccSysDycs.add(accSysDyc);
		}
		accSysColl.clear();
		// The filtered list replaces the collection's contents, so row i of the grid matches
		// element i here.
		accSysColl.addAll(hasAccountAccSysDycs);
		if (accSysColl.isEmpty()){
			return;
		}
		// All rows are created up front and filled by index between beginInit and endInit. The
		// grid is redrawn once by the updateView that follows.
		this.getModel().batchCreateNewEntryRow("entryentity", accSysColl.size());
		DynamicObject lastInfo = null;
		this.getModel().beginInit();
		for (int i = 0; i < accSysColl.size(); i++) {
			Long calorgid = ((DynamicObject)accSysColl.get(i)).getLong("calorgid");
			if (! calorgSet.contains(calorgid)){
				continue;
			}
			Long ownerId = ((DynamicObject)accSysColl.get(i)).getLong("ownerid");
			lastInfo = ownerIdLastCloseAccountDycMap.get(ownerId);
			this.getModel().setValue("owner", ownerId, i);
			this.getModel().setValue("accsys", ((DynamicObject)accSysColl.get(i)).get("id"), i);
			this.getModel().setValue("calorg", calorgid, i);
			Date maxEndDate = calOrgIdCurPeriodMaxEndateMap.get(calorgid);
			if (maxEndDate != null){
				// The default close date is the start of the day of the latest end date among the
				// org's current periods. It stays empty when the org has no entry in the map.
				this.getModel().setValue("closedate", DateUtils.getDayStartTime( maxEndDate), i);
			}
			if (lastInfo != null) {
				// The last close date comes from the owner's latest close record, and is
				// explicitly cleared when the owner has none.
				this.getModel().setValue("lastclosedate", lastInfo.getDate("closedate"), i);
			} else {
				this.getModel().setValue("lastclosedate", null, i);
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 重新加载已经关账的最后关账日期
	 */
	private void loadSuccessEntry(int[] indexs) {
		Set<Long> ownerSet = new HashSet<>(32);
		for (int i : indexs) {
			ownerSet.add(((DynamicObject) this.getModel().getValue("owner", i)).getLong("id"));
		}
		Map<Long, DynamicObject> ownerIdLastCloseAcctDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerSet);
		for (int i : indexs) {
			Long key = (Long) ((DynamicObject) this.getModel().getValue("owner", i)).getPkValue();
			if (null != ownerIdLastCloseAcctDycMap.get(key)) {
				this.getModel().setValue("lastclosedate", ownerIdLastCloseAcctDycMap.get(key).getDate("closedate"), i);
			} else {
				this.getModel().setValue("lastclosedate", null, i);
			}
			getView().updateView("entryentity", i);
		}
	}

	/**
	 * Close results use "A" for success and "B" for failure; reopen results use "C" and "D".
	 * failMap is keyed by owner id. For example, with failMap {1001: msg}, every selected row of
	 * owner 1001 gets the failure code and msg, and the other rows get the success code with an
	 * empty log.
	 */
	private void updateEntryResult(int[] selectedRowIndexs, Map<Long, String> failMap, boolean isClose) {
		String successResult = "A";
		String failResult = "B";
		if (!isClose) {
			successResult = "C";
			failResult = "D";
		}
		this.getModel().beginInit();
		for (int i : selectedRowIndexs) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
			if (failMap.containsKey(owner.getLong("id"))) {
				this.getModel().setValue("result", failResult, i);
				this.getModel().setValue("log", failMap.get(Long.valueOf(owner.getLong("id"))), i);
			} else {
				this.getModel().setValue("result", successResult, i);
				this.getModel().setValue("log", null, i);
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Rejects an empty selection with a tip. It then checks the given permission item on each
	 * distinct calorg of the selected rows. The first org without permission (result 0 or less)
	 * shows msg and stops the check, so no row is processed.
	 */
	private boolean doValidate(int[] selectedRowIndexs, String flag, String msg) {
		if (selectedRowIndexs.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有选择货主。", "CloseAccountPlugin_4", "fi-cal-formplugin", new Object[0]));
			return false;
		}
		Set<Long> set = new HashSet<>(32);
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
			set.add(calorg.getLong("id"));
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		for (Long calorgid : set) {
			int result = getCalOrgPermission(calorgid, userId, flag);
			if (result <= 0) {
				this.getView().showErrorNotification(msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the orgs the user may use for cal_closeaccount in the cal app, or null when the user
	 * has permission on all orgs.
	 */
	private List<Long> getAllPermOrgs() {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), appInnerId, "cal_closeaccount",
				"47150e89000000ac");
		if (!rs.hasAllOrgPerm()) {
			return rs.getHasPermOrgs();
		}
		return null;
	}

	private int getCalOrgPermission(Long orgId, Long userId, String flag) {
		int result = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", orgId.longValue(),
				"/KIUHEXROK3D", "cal_closeaccount", flag);
		return result;
	}

	public boolean getIsCheckStatus() {
		return true;
	}

	/**
	 * Reads the entries of one fixed data-check task record, ordered by purpose and then
	 * check-item number. It writes one check row per entry: purpose, item, enabled flag as
	 * ischeck, and level. When the query returns nothing, the existing check rows are left as they
	 * are.
	 */
	private void loadCheckItemList() {
		String entryKey = CHECKENTRY;
		DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task",
				"purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level",
				new QFilter("id", "in", Long.valueOf(1255063777360084992L)).toArray(),
				"purpose asc,entryentity.checkitem.number asc");
		if (checkItems.isEmpty()) {
			return;
		}
		this.getModel().deleteEntryData(entryKey);
		this.getModel().batchCreateNewEntryRow(entryKey, checkItems.size());
		int row = 0;
		for (DynamicObject item : checkItems) {
			this.getModel().setValue("purpose", item.getString("purpose"), row);
			this.getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);
			this.getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
			this.getModel().setValue("level", item.getString("entryentity.level"), row);
			row++;
		}
		this.getView().updateView(entryKey);
	}

	/**
	 * Opens the close log list in a new main tab, filtered to the owners of the selected rows. The
	 * selected rows' org id-to-name map is passed as a custom parameter.
	 */
	private void queryLog(){
		EntryGrid entryGrid = (EntryGrid)getControl(KEY_ENTRYENTITY);
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		if(selectedRowIndexs.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SettleAccountPlugin_4", "fi-cal-formplugin", new Object[0]));
			return;
		}
		ListShowParameter listParameter = new ListShowParameter();
		listParameter.setBillFormId("cal_closeaccountlog");
		listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// 记录关账时选择的货主列表
		Set<Object> ownerIds = new HashSet<>(16);
		Map<String,String> calOrgIdNameMap = new HashMap<>(16);
		for (int selectedRowIndex : selectedRowIndexs) {
			DynamicObject ownerDyc = (DynamicObject) getModel().getValue("owner", selectedRowIndex);
			if (null != ownerDyc){
				ownerIds.add(ownerDyc.getPkValue());
				DynamicObject calOrgDyc = (DynamicObject) getModel().getValue("calorg", selectedRowIndex);
				if (null != calOrgDyc){
					calOrgIdNameMap.put(calOrgDyc.getString("id"),calOrgDyc.getString("name"));
				}
			}
		}
		QFilter q;
		if (!ownerIds.isEmpty()){
			q = new QFilter("owner", "in", ownerIds);
		}else {
			// When no selected row has an owner, the list still gets an owner filter, on 0, rather
			// than no filter at all.
			q = new QFilter("owner", "=", 0);
		}
		listParameter.setCustomParam("filter",q.toString());
		listParameter.setCustomParam("calorg",calOrgIdNameMap);
		this.getView().showForm(listParameter);
	}


	/**
	 * After the close-permission check, each selected row is tested in order. A row fails with "B"
	 * and a reason when its owner is empty, when its close date is empty, or when its close date
	 * is on or before the last close date. With no earlier close, a row also fails when its close
	 * date is before the first day of the owner's latest current period. Passing indexes go into a
	 * HashSet, so the returned order follows set iteration, not selection order. Returns null when
	 * no row passes.
	 */
	private int[] checkCloseDate() {
		EntryGrid entryGrid = (EntryGrid)getControl(KEY_ENTRYENTITY);
		int[] selectedRowIndexs = entryGrid.getSelectRows();

		if (!doValidate(selectedRowIndexs, "/O6GR+6VXPQ2",
				ResManager.loadKDString("无“期末关账”的“关账”权限，请联系管理员。", "CloseAccountPlugin_5", "fi-cal-formplugin", new Object[0]))) {
			return null;
		}
		Set<Integer> legalIndexSet = new HashSet<>(16);
		this.getModel().beginInit();
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", selectedRowIndexs[i]);
			Date closeDate = (Date) this.getModel().getValue("closedate", selectedRowIndexs[i]);
			Date lastCloseDate = (Date) this.getModel().getValue("lastclosedate", selectedRowIndexs[i]);

			if(owner == null){
				this.getModel().setValue("result", "B", selectedRowIndexs[i]);
				//货主为空时，按是否启用记账范围提示不同的错误信息
				Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
				// The empty-owner message differs by setting. With account ranges enabled, it
				// tells the user how to maintain owners for the book; otherwise it only says the
				// owner is required.
				if(!accountrange_enable){
					this.getModel().setValue("log",
							ResManager.loadKDString("货主不能为空。", "SettleAccountFacade_46", "fi-cal-business"),
							selectedRowIndexs[i]);
				}else {
					this.getModel().setValue("log",
							ResManager.loadKDString("公司货主不能为空，请通过账簿列表“追加记账范围”手工维护货主或者使用“从核算体系自动获取”拉取货主。", "SettleAccountFacade_47", "fi-cal-business"),
							selectedRowIndexs[i]);
				}
				this.getView().updateView("result", selectedRowIndexs[i]);
				this.getView().updateView("log", selectedRowIndexs[i]);
				continue;
			}

			if (closeDate == null) {
				this.getModel().setValue("result", "B", selectedRowIndexs[i]);
				this.getModel()
						.setValue("log",
								ResManager.loadKDString("请输入关账日期。", "CloseAccountFacade_14", "fi-cal-business", new Object[0]),
								selectedRowIndexs[i]);
				this.getView().updateView("result", selectedRowIndexs[i]);
				this.getView().updateView("log", selectedRowIndexs[i]);
				continue;
			}
			// Equal dates also fail. A close date on the same day as the last close counts as
			// already closed.
			if (lastCloseDate != null && closeDate.compareTo(lastCloseDate) <= 0) {
				this.getModel().setValue("result", "B", selectedRowIndexs[i]);
				String val = String.format(
						ResManager.loadKDString("货主“%1$s”已关账。", "CloseAccountFacade_20", "fi-cal-business", new Object[0]),
						new Object[] { owner.getString("name") });
				this.getModel().setValue("log", val, selectedRowIndexs[i]);
				this.getView().updateView("result", selectedRowIndexs[i]);
				this.getView().updateView("log", selectedRowIndexs[i]);
				continue;
			}
			if (lastCloseDate == null) {
				// Only checked for an owner's first close. Later closes are bounded by the last
				// close date instead.
				Date maxBeginDate = AccountingSysHelper.getCurrentPeriodMaxDateByOwner(owner.getLong("id"));
				if (maxBeginDate != null && closeDate.compareTo(maxBeginDate) < 0) {
					this.getModel().setValue("result", "B", selectedRowIndexs[i]);
					String val = String.format(ResManager
							.loadKDString("关账日期必须大于等于按核算体系与核算组织取核算期间中最大的一个期间的第一天“%1$s”。", "CloseAccountFacade_7", "fi-cal-business", new Object[0]),
							new Object[] { DateFormatUtils.format(maxBeginDate, "yyyy-MM-dd") });
					this.getModel().setValue("log", val, selectedRowIndexs[i]);
					this.getView().updateView("result", selectedRowIndexs[i]);
					this.getView().updateView("log", selectedRowIndexs[i]);
					continue;
				}
			}
			legalIndexSet.add(selectedRowIndexs[i]);
		}
		this.getModel().endInit();
		// The boxed set is copied into a primitive array, because the callers and closeAccount
		// take int[].
		Integer[] legalIndex = (Integer[]) legalIndexSet.toArray(new Integer[0]);
		if(legalIndex.length == 0){
			return null;
		}
		int[] legalIndexInt = new int[legalIndex.length];
		int i = 0;
		for (Integer index :legalIndex) {
			legalIndexInt[i] = index;
			i++;
		}
		return legalIndexInt;
	}

	/**
	 * Checks the reopen permission first. It then finds, for each selected org, the system entry
	 * whose current period begins earliest. A row can be reopened only if its last close date is
	 * not before that begin date. Rows with no last close date, or on an org that has already
	 * failed, get "D". Returns null when no row passes.
	 */
	public int[] CheckUnCloseDate() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		// 用户是否有期末关账-反关账权限
		if (!doValidate(selectedRowIndexs, "/O6GVID5/Q7Z", ResManager.loadKDString("无“期末关账”的“反关账”权限，请联系管理员。", "CloseAccountPlugin_10", "fi-cal-formplugin", new Object[0]))) {
			return null;
		}
		Set<Integer> legalIndexSet = new HashSet<>(16);
		this.getModel().beginInit();
		Set<Long> orgIds = new HashSet<>();
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
			if (calorg != null) {
				long id = calorg.getLong("id");
				orgIds.add(id);
			}
		}
		// 每个核算组织按现行期间开始日期取最早的一条
		Map<Long, PriorityQueue<DynamicObject>> orgIds_minCurrentPeriod = new HashMap<>();
		if (!orgIds.isEmpty()) {
			// 加载核算组织选中的核算体系现行期间
			QFilter filter = new QFilter("org", "in", orgIds);
			String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry.costaccount.name,entry.currentperiod.begindate,entry.currentperiod.enddate,entry.currentperiod.periodyear,entry.currentperiod.periodnumber,entry.startperiod.begindate,entry.startperiod.enddate,entry.startperiod.periodyear,entry.startperiod.periodnumber,entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_sysctrlentity", fields,
					new QFilter[] { filter });
			for (DynamicObject row : dynamicObjects) {
				Long orgId = row.getDynamicObject("org").getLong("id");
				for (DynamicObject entry : row.getDynamicObjectCollection("entry")) {
					DynamicObject costaccount = entry.getDynamicObject("costaccount");
					DynamicObject currentperiod = entry.getDynamicObject("currentperiod");
					// Entries without a cost account or a current period are left out, because the
					// error message needs both.
					if (costaccount == null || currentperiod == null) {
						continue;
					}
					orgIds_minCurrentPeriod.putIfAbsent(orgId,
							new PriorityQueue<>((a, b) -> a.getDate("currentperiod.begindate")
									.compareTo(b.getDate("currentperiod.begindate"))));
					orgIds_minCurrentPeriod.get(orgId).add(entry);
				}
			}
		}
		// 记录每组织反关账失败的原因
		Map<Long, String> orgIds_reverse_close_errMsg = new HashMap<>();
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", selectedRowIndexs[i]);
			// 上次关账日期非空判断
			Date lastCloseDate = (Date) this.getModel().getValue("lastclosedate", selectedRowIndexs[i]);
			if (lastCloseDate == null) {
				this.getModel().setValue("result", "D", selectedRowIndexs[i]);
				String val = String.format(ResManager.loadKDString("货主编码“%1$s”名称“%2$s”未关账，不需要反关账。", "CloseAccountFacade_21", "fi-cal-business", new Object[0]),
						owner.getString("number"), owner.getString("name"));
				this.getModel().setValue("log", val, selectedRowIndexs[i]);
			} else {
				// 同一核算组织已校验失败时，直接沿用其失败原因
				DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
				// Once one row of an org fails, the other rows of that org reuse its message
				// without checking again.
				if (orgIds_reverse_close_errMsg.containsKey(calorg.getLong("id"))) {
					this.getModel().setValue("result", "D", selectedRowIndexs[i]);
					this.getModel().setValue("log",
							orgIds_reverse_close_errMsg.get(calorg.getLong("id")), selectedRowIndexs[i]);
					continue;
				}
				PriorityQueue<DynamicObject> currenPeriods = orgIds_minCurrentPeriod.get(calorg.getLong("id"));
				if (currenPeriods == null || currenPeriods.isEmpty()) {
					// An org with no usable entry leaves the row neither marked nor passed. The
					// row keeps its previous result and is simply not reopened.
					continue;
				}
				DynamicObject currentPeriod = currenPeriods.peek();
				if (currentPeriod == null) {
					continue;
				}
				String costAccountName = currentPeriod.getDynamicObject("costaccount").getString("name");
				String periodYear = currentPeriod.getDynamicObject("currentperiod").getString("periodyear");
				String periodNum = currentPeriod.getDynamicObject("currentperiod").getString("periodnumber");
				Date begindate = currentPeriod.getDynamicObject("currentperiod").getDate("begindate");
				// For example, if the earliest current period begins on day X and the last close
				// date is the day before X, the reopen is refused. The message names the book,
				// year and period it has been closed up to.
				if (lastCloseDate.compareTo(begindate) < 0) {
					this.getModel().setValue("result", "D", selectedRowIndexs[i]);
					String val = String
							.format(ResManager
									.loadKDString("%1$s账簿已结账到%2$s年%3$s期，不允许反关账到往期。", "CloseAccountFacade_25",
											"fi-cal-business", new Object[0]), costAccountName, periodYear, periodNum);
					this.getModel().setValue("log", val, selectedRowIndexs[i]);
					orgIds_reverse_close_errMsg.putIfAbsent(calorg.getLong("id"), val);
				} else {
					legalIndexSet.add(selectedRowIndexs[i]);
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
		Integer[] legalIndex = (Integer[]) legalIndexSet.toArray(new Integer[0]);
		if(legalIndex.length == 0){
			return null;
		}
		int[] legalIndexInt = new int[legalIndex.length];
		int i = 0;
		for (Integer index :legalIndex) {
			legalIndexInt[i] = index;
			i++;
		}
		return legalIndexInt;
	}

	/**
	 * Sets ischeck directly on every check row's entity object, then redraws the check grid once.
	 */
	private void changeCheckEntryStatus(boolean isOpen) {
		DynamicObjectCollection checkEntry = this.getModel().getEntryEntity(CHECKENTRY);
		for (DynamicObject item : checkEntry) {
			item.set("ischeck", isOpen);
		}
		this.getView().updateView(CHECKENTRY);
	}

	/**
	 * Refreshes the existing rows after a scheme switch without rebuilding them. Each row's close
	 * date is reset from its org's current-period end date, and its last close date from the
	 * owner's latest close record; the result and log are cleared. A row whose owner has no close
	 * record keeps its old last close date. The grid selection is saved first and restored after
	 * the redraw.
	 */
	private void reloadDycData(){
		EntryGrid entryEntityGrid = (EntryGrid)this.getView().getControl(KEY_ENTRYENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();

		DynamicObject closeDyc = (DynamicObject) getModel().getDataEntity(true);
		DynamicObjectCollection closeEntryDycs = closeDyc.getDynamicObjectCollection("entryentity");
		Set<Long> ownerIds = new HashSet<Long>(16);
		Set<Long> calOrgIds = new HashSet<Long>(16);
		for (DynamicObject closeEntryDyc : closeEntryDycs) {
			DynamicObject ownerDyc = closeEntryDyc.getDynamicObject("owner");
			if (null != ownerDyc){
				ownerIds.add((Long) ownerDyc.getPkValue());
			}
			DynamicObject calOrgDyc = closeEntryDyc.getDynamicObject("calorg");
			if (null != calOrgDyc){
				calOrgIds.add((Long) calOrgDyc.getPkValue());
			}
		}

		Map<Long, Date> calOrgIdCurPeriodMaxEndateMap = CloseAccountParamBuilder.getCalOrgCurPeriodMaxEndDateMap(calOrgIds);
		// 通过货主id查找对应最后一次的已经关账的关账基础信息集合
		Map<Long, DynamicObject> ownerIdLastCloseAccountDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIds);
		for (DynamicObject closeEntryDyc : closeEntryDycs) {
			DynamicObject ownerDyc = closeEntryDyc.getDynamicObject("owner");
			DynamicObject calOrgDyc = closeEntryDyc.getDynamicObject("calorg");
			if (null != ownerDyc){
				DynamicObject lastCloseDyc = ownerIdLastCloseAccountDycMap.get((Long) ownerDyc.getPkValue());
				if (null != lastCloseDyc){
					closeEntryDyc.set("lastclosedate", lastCloseDyc.getDate("closedate"));
				}
			}
			if (null != calOrgDyc){
				closeEntryDyc.set("closedate", calOrgIdCurPeriodMaxEndateMap.get((Long) calOrgDyc.getPkValue()));
			}

			closeEntryDyc.set("result", null);
			closeEntryDyc.set("log", null);
		}
		getView().updateView(KEY_ENTRYENTITY);
		entryEntityGrid.selectRows(selectRows,0);
	}

	/**
	 * Records each check item's ischeck value, reloads the list from the data-check task, and then
	 * puts the recorded values back by item id. Items that are new in the reload keep the task's
	 * own enabled flag.
	 */
	private void setCheckItem(){
		this.getModel().beginInit();
		String entryKey = CHECKENTRY;
		DynamicObjectCollection checkEntryDycs = this.getModel().getEntryEntity(entryKey);
		Map<Long,Boolean> checkItemIdIsCheckMap = new HashMap<>(16);
		for (DynamicObject checkEntryDyc : checkEntryDycs) {
			DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
			if(null == checkItemDyc){
				continue;
			}
			checkItemIdIsCheckMap.put(checkItemDyc.getLong("id"),checkEntryDyc.getBoolean("ischeck"));
		}
		loadCheckItemList();
		checkEntryDycs = this.getModel().getEntryEntity(entryKey);
		for (DynamicObject checkEntryDyc : checkEntryDycs) {
			DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
			if(null == checkItemDyc){
				continue;
			}
			Boolean isCheck = checkItemIdIsCheckMap.get(checkItemDyc.getLong("id"));
			if(null == isCheck){
				continue;
			}
			checkEntryDyc.set("ischeck",isCheck);
		}
		this.getModel().endInit();
		getView().updateView(entryKey);

	}

	/**
	 * Re-runs the close validation and, among the rows that pass, lists the owners whose close
	 * date is after the current time. For two such owners, for example, both names are joined with
	 * "、" into one confirmation, and the method returns false. The close then resumes from
	 * "closeDateConfirm". Returns true when no row passes or no date is in the future.
	 */
	private boolean checkCloseAccountDate(){
		int[] selectedRowIndex = this.checkCloseDate();
		if(selectedRowIndex == null){
			// 无可关账的选中行
			return true;
		}
		Date nowDate = new Date();
		StringJoiner msg = new StringJoiner("、");
		for (int i = 0; i < selectedRowIndex.length; i++) {
			DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", selectedRowIndex[i]);
			String ownerName = ownerObject.getString("name");
			Date closeDate = (Date) this.getModel().getValue("closedate", selectedRowIndex[i]);
			if(closeDate != null && closeDate.after(nowDate)){
				msg.add(MessageFormat.format(ResManager.loadKDString("货主-“{0}”","CloseAccountPlugin_23","fi-cal-formplugin"),ownerName));
			}
		}
		String confirmMsg = msg.toString();
		if(StringUtils.isNotEmpty(confirmMsg)){
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("closeDateConfirm",this);
			String loadKDString = MessageFormat.format(ResManager.loadKDString("{0}对应的关账日期大于当前系统时间，是否继续关账？","CloseAccountPlugin_24","fi-cal-formplugin"),confirmMsg);
			this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
			return false;
		}
		return true;
	}
}
