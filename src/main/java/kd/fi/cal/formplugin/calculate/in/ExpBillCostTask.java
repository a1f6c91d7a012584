/*
 * Writes user-entered costs back to cost records that were flagged with abnormal cost, for one
 * cost account and one page batch, as a scheduled background task. execute first takes an
 * account-level lock and uses the "cal" app cache to register this run's page batch. It refuses to
 * start while a page batch from another run still holds its page lock. It then holds its own page
 * lock and, under a sharding hint for the period, calls reviewBill. reviewBill checks each record,
 * builds batch parameter rows and hands them to dealUpdateSql, which updates costs in a new
 * transaction; bills in status "B" are then audited through CalBizService. Balance updates
 * gathered on the way are awaited together, the page is removed from the cache, a message-center
 * notice goes to the current user, and on success real-time cost calculation may be dispatched for
 * the affected materials.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Fields are filled at the start of execute and read by the helper methods, so each task run uses
 * its own values.
 */
public class ExpBillCostTask extends AbstractTask {

    /**
     * Base of the lock names: the account lock is this prefix plus the cost account id, and each
     * page lock appends the page index to that.
     */
    private static final String DLOCK_KEY_PRE = "fi-cal-ExpBillCostTask";

    /**
     * Cache key for this run's set of running page indexes; the same string is stored as the
     * account's running-page value.
     */
    private String curOpPageIdTimeKey;

    /**
     * Index of the page batch this run handles; it is the suffix of the page lock name and the
     * member removed from the cache set at the end.
     */
    private Integer pageIndex;

    /**
     * Batch name appended to the message title.
     */
    private String batchStr = "";

    /**
     * Combined with the cost account id, it forms the cache key that holds the page key of the
     * latest run for that account.
     */
    private static final String runningPageId_Key = "runningpageid";

    /**
     * Read again in dealUpdateSql to name the per-account balance lock.
     */
    private long costAccountId;

    /**
     * The initial text is replaced in execute before any lock uses it.
     */
    private String commonLockAccount = "fi-cal-ExpBillCostTask_com_";

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Earlier error text passed in by the caller; reviewBill appends to it, and a non-blank
        // value at the end turns the notice into a partial-failure report.
        String errMsg = (String) paramMap.get("ERRMSG");
        // Unboxing a missing COSTACCOUNT value throws NullPointerException before any lock or
        // cache entry is touched.
        costAccountId = (Long) paramMap.get("COSTACCOUNT");
        curOpPageIdTimeKey = (String) paramMap.get("CUROPPAGEIDTIMEKEY");
        pageIndex = (Integer) paramMap.get("PAGEINDEX");
        batchStr = (String) paramMap.get("BATCHSTR");

        // 当前期间的开始日期与结束日期，用于限定分表范围
        Integer year = (Integer) paramMap.get("YEAR");
        Integer month = (Integer) paramMap.get("PERIODNUM");
        // The period is looked up by year and number within the account's period type; when no
        // such period exists, the account's current period is used instead.
        DynamicObject periodTypeDyc = PeriodHelper.getCurrentPeriodType(costAccountId);
        DynamicObject periodDyc = PeriodHelper.getPeriodByNumber(year, month, null, periodTypeDyc.getLong("id"));
        if(periodDyc == null) {
            periodDyc = PeriodHelper.getCurrentPeriod(costAccountId);
        }
        // Begin and end dates bound the fbookdate range of the sharding hint below.
        Date startDate = periodDyc.getDate("begindate");
        Date endDate = periodDyc.getDate("enddate");

        // Only the name is used, inside every message text built from costAccountName.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,costtype,name,number",
                new QFilter("id", "=", costAccountId).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿（%1$s）", "ExpBillCostTask_11",
                        "fi-cal-formplugin"), costAccount.getString("name"));
        String costAccountName = content;
        //设置后台任务消息中心任务消息
        MessageInfo msgInfo = getMessageInfo(costAccountName);
        //成本账簿级别锁
        commonLockAccount = DLOCK_KEY_PRE + costAccountId;
        // The cache holds two kinds of entries per account: the running-page key pointing to the
        // latest run's page key, and that page key pointing to its set of page indexes still
        // running.
        IAppCache appCache = AppCache.get("cal");
        String runningPageIdAccountKey = runningPageId_Key + costAccountId;
        // The blocking account lock makes the read-check-write of both cache entries atomic
        // between runs for the same account; it is released at the end of this block.
        try (DLock lock = DLock.create(commonLockAccount, "fi-cal-ExpBillCostTask-dlock")) {
            lock.lock();
            
            //其他页签正在执行时，检查其批次是否仍在运行
            String otherRunningOpPageIdTimeKey = (String) appCache.get(runningPageIdAccountKey, String.class);
            // 检查另一个运行的页面的ID是否存在且不为空，且不与当前页面ID相同
            if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey)
                    && !otherRunningOpPageIdTimeKey.equals(curOpPageIdTimeKey)) {

                // Pages registered by another run; each page's lock is still held while that batch
                // is updating.
                Set<Integer> otherOpPages = (Set<Integer>) appCache.get(otherRunningOpPageIdTimeKey, Set.class);
                if (otherOpPages != null) {
                    for (Integer otherPageIndex : otherOpPages) {
                        // 创建一个新的分布式锁，并尝试获取锁。如果获取失败，其他批次正在更新异常成本
                        try (DLock pageIndexLock = DLock.create(commonLockAccount + otherPageIndex,
                                "fi-cal-calculateincost-dlock-batch")) {
                            // A successful tryLock means no batch holds that page lock, and the
                            // lock is released again on leaving this block. A failure sends the
                            // notice here and throws; since this is before the outer try, neither
                            // the cache cleanup nor the second notice in finally runs.
                            if (!pageIndexLock.tryLock()) {
                                // 抛出业务异常，提示用户其他批次正在更新，请稍后再试
                                String msg = String.format(
                                        ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试。", "ExpBillCostTask_12",
                                                "fi-cal-formplugin"), costAccountName);
                                String msgStr = msg;
                                msgInfo.setContent(msgStr);
                                MessageCenterServiceHelper.sendMessage(msgInfo);
                                throw new KDBizException(msgStr);
                            }
                        }
                    }
                }

            }
            // Marks this run as the latest one for the account, so later runs check this run's
            // pages.
            appCache.put(runningPageIdAccountKey, curOpPageIdTimeKey);
            Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
            // A new set holding only this page index is stored only when none exists or it is
            // empty; an existing non-empty set is left unchanged.
            if (curOpPages == null || curOpPages.isEmpty()) {
                // 获取curOpPageIdTime键对应的页面索引集合，如果为空或不存在，则创建新的集合并添加页面索引
                curOpPages = new HashSet<>(16);
                curOpPages.add(pageIndex);
                appCache.put(curOpPageIdTimeKey, curOpPages);
            }

        }

        // From here on every outcome reaches the finally block, which removes this page from the
        // cache and sends the notice.
        try {
            //使用分布式锁确保当前页签计算的成本无其他页签的事务影响
            try (DLock lock = DLock.create(commonLockAccount + pageIndex, "fi-cal-ExpBillCostTask-dlock-batch")) {
                // tryLock does not wait, so a second run for the same account and page index fails
                // at once instead of queueing behind the first.
                boolean isLockSuccess = lock.tryLock();
                if (!isLockSuccess) {
                    // 抛出业务异常，提示用户正在更新，请稍后再试
                    String msg = String.format(ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试。", "ExpBillCostTask_12",
                            "fi-cal-formplugin"), costAccountName);
                    throw new KDBizException(msg);
                } else {
                    // 添加分片提示参数，缩小匹配的分表范围
                    try (ShardingHintContext ctx = ShardingHintContext.create(
                            "t_cal_calcostrecord",
                            new ShardingHintContext.ShardingHintCondition(
                                    "fcostaccountid", FilterType.eq, costAccountId),
                            new ShardingHintContext.ShardingHintCondition(
                                    "fbookdate", FilterType.ge, startDate),
                            new ShardingHintContext.ShardingHintCondition(
                                    "fbookdate", FilterType.le, endDate))) {
                        ctx.set();
                        // errMsg is replaced by the full error text, which starts with the
                        // incoming text and adds each record that was rejected.
                        errMsg = reviewBill(errMsg, paramMap);
                    }
                    // 更新成本后回调自定义事件
                    CalCustomEventCallHelper.calExceptionCostEventCall(paramMap);
                }
            }

        } catch (IOException ioException) {
            //IO异常时仍设置消息内容
            msgInfo.setContent(costAccountName + " : " + ioException.getMessage());
            // The wrapping exception keeps only the message text, not the original cause.
            throw new KDBizException(ioException.getMessage());
        } catch (KDBizException bizException) {
            //业务异常使用异常信息作为消息内容
            msgInfo.setMessageContent(new LocaleString(bizException.getMessage()));
            //继续抛出异常，保留异常栈，便于排错
            throw bizException;
        } catch (Throwable t) {
            // 总之先设置稳定的内容
            StringBuilder sBuilder = new StringBuilder(costAccountName);
            sBuilder.append(" : ");
            // 排错时再使用异常栈信息，但必须严格确保长度有限
            String stackTrace = ExceptionUtils.getExceptionStackTraceMessage((Exception) t);
            // Caps the stack trace at 255 characters: a 1,000-character trace adds only its first
            // 255 after the account name and " : ".
            sBuilder.append(stackTrace.substring(0, Math.min(255, stackTrace.length())));
            msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            //继续抛出异常，保留异常栈，便于排错
            throw t;
        } finally {
            
            //删除页缓存数据，分布式锁确保多线程批次删除缓存时，缓存数据正确、无脏数据
            //使用完成后，用来判断当前任务是否执行完成，因为前端只调用异步，无其他等待手段
            try (DLock lock = DLock.create(commonLockAccount, "fi-cal-ExpBillCostTask-dlock")) {
                // The account lock is taken again so that removing this page cannot interleave
                // with another run reading or registering pages.
                lock.lock();
                Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
                if (curOpPages != null) {
                    // When the set becomes empty, the key is removed. An absent key is how a later
                    // check can tell that every page of this run has finished.
                    curOpPages.remove(pageIndex);

                    if (curOpPages.size() > 0) {
                        appCache.put(curOpPageIdTimeKey, curOpPages);
                    } else {
                        appCache.remove(curOpPageIdTimeKey);
                    }
                }
            }
            // If reviewBill threw, errMsg still holds the incoming ERRMSG; when non-blank, it
            // replaces whatever content an earlier step set.
            if (StringUtils.isNotBlank(errMsg)) {
                StringBuilder sBuilder = new StringBuilder(
                        ResManager.loadKDString("部分更新失败", "ExpBillCostTask_5", "fi-cal-formplugin"));
                sBuilder.append('\n');
                sBuilder.append(errMsg);
                msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            }
            // The notice is sent once on every path through the outer try, after the cache
            // cleanup.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
	    // Outside the finally block, so real-time calculation starts only when the whole update
	    // finished without an exception.
	    calInTime(paramMap);
    }

	@SuppressWarnings("unchecked")
    private void calInTime(Map<String, Object> paramMap) {
		// The database parameter switches this step off entirely.
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
			return;
		}
	    // 对异常成本单据的物料计算实时成本
        Set<Long> matIds = new HashSet<>(16);
        // PARAMLIST is the same JSON text that reviewBill parsed; it is read again here only to
        // collect material ids.
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(
                (String) paramMap.get("PARAMLIST"), ArrayList.class);

        for (Map<String, Object> item : paramList) {
            Object material = item.get("material");
            long materialId;
            // 反序列化后的id可能为Integer，取数时做下兼容处理
            if(material instanceof Integer) {
                materialId = Long.parseLong(material.toString());
            } else {
                materialId = (Long) material;
            }
            // The set removes duplicates: three records for one material give a single id to
            // dispatch.
            matIds.add(materialId);
        }
        CalInTimeBufferPoolManager calInTimeManager = new CalInTimeBufferPoolManager();
        calInTimeManager.dispatchTask(matIds);
    }

    /**
     * The notice goes only to the user of the current request. Its content starts as the
     * all-succeeded text, and failure paths in execute replace it.
     */
    private MessageInfo getMessageInfo(String costAccountName) {
        MessageInfo msgInfo = new MessageInfo();
        //设置消息接收对象
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        //设置消息标题 带上批次名称，返回给用户因为是异步，点入查看更明确
        String title = ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3", "fi-cal-formplugin").getLocaleValue()
                + "-" + batchStr;
        msgInfo.setMessageTitle(new LocaleString(title));
        msgInfo.setMessageContent(ResManager.getLocaleString("异常成本处理全部更新成功。", "ExpBillCostTask_2", "fi-cal-formplugin"));
        //设置消息标签
        msgInfo.setMessageTag(ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3", "fi-cal-formplugin"));
        msgInfo.setUserIds(userList);
        return msgInfo;
    }

    /**
     * Works in two passes: the first loop checks each record and fills parameter rows for entry
     * costs and sub-element costs; the second groups records by bill status and runs the updates
     * per group. Any returned text starts with the incoming errMsg and adds one message per
     * rejected record or failed audit.
     */
    private String reviewBill(String errMsg, Map<String, Object> paramObjMap) throws IOException {

        long costTypeId = Long.parseLong((String) paramObjMap.get("COSTTYPEID"));
        // Boolean.valueOf yields true only for the text "true" in any case, so a missing flag
        // selects the entry-level path.
        Boolean isCostRecordDetail = Boolean.valueOf((String) paramObjMap.get("ISCOSTRECORDDETAIL"));
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(
                (String) paramObjMap.get("PARAMLIST"), ArrayList.class);

        // An empty list returns the incoming text without updating anything or waiting for
        // balances.
        if (paramList.isEmpty()) {
            return errMsg;
        }
		// 上游调用传参，有可能没有传递costSrc参数。临时处理，以免引起错误。
		String costSrc = paramObjMap.get("COSTSRC") == null ? "" : (String) paramObjMap.get("COSTSRC");
        // The same JSON is parsed into two maps: the second one has each non-empty list replaced
        // by a Long array for ChildBillCostUpdateHelper, while null or empty lists keep their
        // parsed value.
        Map<String, List<Long>> cosTypeMap = SerializationUtils.fromJsonString(
                (String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        Map<String, Long[]> cosTypeMaterialMap = SerializationUtils.fromJsonString(
                (String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        for (Entry<String, List<Long>> param : cosTypeMap.entrySet()) {
            if (param.getValue() != null && !param.getValue().isEmpty()) {
                cosTypeMaterialMap.put(param.getKey(), param.getValue().toArray(new Long[param.getValue().size()]));
            }
        }

        // 合并后批量更新成本
        StringBuilder errBuffer = new StringBuilder(errMsg);
        List<Object[]> purchaseBill = new ArrayList<>(paramList.size());
        // 单据保留10位精度
        int pricePrecision = 10;
        // 查默认的直接材料成本要素
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        // The first default element receives the whole cost in the entry-level path.
        Long defaultMetriaElemnet = defaultElementIds[0];
        List<Object[]> costDetailList = new ArrayList<>(paramList.size());
        Set<Long> entryIdSet = new HashSet<>(paramList.size());
        Set<Long> idSet = new HashSet<>(paramList.size());
        // One query pass for the whole list provides the split entry ids and the group records
        // keyed by business bill entry id.
        Map<String, Object> cacheMap = cacheActualCostMap(paramList);
        //更新前成本
        Map<Long, BigDecimal> oldActualCostMap = (Map<Long, BigDecimal>) cacheMap.get("oldActualCostMap");
        Map<Long, DynamicObject> twinsCostRecordMap = (Map<Long, DynamicObject>) cacheMap.get("twinsCostRecordMap");
        //逐条处理异常成本单据
        for (Map<String, Object> paramMap : paramList) {
            //处理成组单据，成组单据已生成凭证时返回其单号并记录错误
            String billno = dealTwinsCostRecord(twinsCostRecordMap,
                    paramMap, purchaseBill, isCostRecordDetail, cosTypeMaterialMap,
                    costDetailList, entryIdSet, costTypeId, idSet);
            // A non-blank bill number means the group record already has a voucher, so this record
            // is skipped and its entry id never reaches entryIdSet.
            if (StringUtils.isNotBlank(billno)) {
                String billnum = (String) paramMap.get("billno");
                String errorMsg = String.format(
                        ResManager.loadKDString("单据“%1$s”的成组单据“%2$s”已生成凭证，不允许更新成本。",
                                "ExpBillCostTask_06", "fi-cal-formplugin"),
                        billnum, billno);
                errBuffer.append(errorMsg);
                continue;
            }
            long entryId = (long) paramMap.get("entryid");
            long costRecordId = (long) paramMap.get("costrecordid");
            // Going through toString lets BigDecimal accept any numeric type or text that
            // deserialization produced.
            BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost").toString());
            BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost").toString());
            if (!isCostRecordDetail) {
                BigDecimal materialCost = new BigDecimal(
                        paramMap.get("materialcost").toString());
                BigDecimal unitMaterialCost = new BigDecimal(
                        paramMap.get("unitmaterialcost").toString());
                BigDecimal processCost = new BigDecimal(paramMap.get("processcost").toString());
                BigDecimal unitProcessCost = new BigDecimal(paramMap.get("unitprocesscost").toString());
                BigDecimal fee = new BigDecimal(paramMap.get("fee").toString());
                BigDecimal resource = new BigDecimal(paramMap.get("resource").toString());
                BigDecimal manufactureCost = new BigDecimal(paramMap.get("manufacturecost").toString());
                //费用、制造费用、资源均为 0
                if (fee.compareTo(BigDecimal.ZERO) == 0 && manufactureCost.compareTo(BigDecimal.ZERO) == 0
                        && resource.compareTo(BigDecimal.ZERO) == 0) {
                    //加工费为 0，取单位材料成本
                    if (processCost.compareTo(BigDecimal.ZERO) == 0) {
                        unitactualcost = unitMaterialCost;
                    } else if (materialCost.compareTo(BigDecimal.ZERO) == 0) 
                        //材料成本为 0，取单位加工费
                        unitactualcost = unitProcessCost;
                }
                // Any negative unit amount rejects the record with a message; nothing for it is
                // queued.
                if (unitMaterialCost.compareTo(BigDecimal.ZERO) < 0
                        || unitProcessCost.compareTo(BigDecimal.ZERO) < 0
                        || unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
                    String billnum = (String) paramMap.get("billno");
                    String errorMsg = String.format(
                            ResManager.loadKDString("单据“%1$s”更新后材料成本跟基本数量方向相反，不允许修改。", "ExpBillCostTask_07",
                                    "fi-cal-formplugin"),
                            billnum);
                    errBuffer.append(errorMsg);
                    continue;
                } else {
                    // The element order matches the placeholders of getPurchaseUpdateSql: unit
                    // actual, actual, material, unit material, process, unit process, entry id.
                    Object[] purchaseParam = new Object[7];
                    purchaseParam[0] = unitactualcost;
                    purchaseParam[1] = actualcost;
                    purchaseParam[2] = materialCost;
                    purchaseParam[3] = unitMaterialCost;
                    purchaseParam[4] = processCost;
                    purchaseParam[5] = unitProcessCost;
                    purchaseParam[6] = entryId;
                    purchaseBill.add(purchaseParam);
                    //实际成本记入直接材料成本要素
                    costDetailList.add(new Object[] { unitactualcost, actualcost, entryId, defaultMetriaElemnet });
                }
            } else {
                // In detail mode each list item is a JSON string for one cost sub-element.
                List<String> paramStrList = (List<String>) paramMap.get("subElementInfoList");
                if (paramStrList != null) {
                    List<CostSubElementInfo> subElementInfoList = new ArrayList<>(16);
                    for (String param : paramStrList) {
                        subElementInfoList.add(JSONUtils.cast(param, CostSubElementInfo.class));
                    }
                    // A single negative sub-element unit cost rejects the whole record.
                    boolean isNegSubEleUnitCost = Boolean.FALSE;
                    for (CostSubElementInfo subElementInfo : subElementInfoList) {
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                            isNegSubEleUnitCost = Boolean.TRUE;
                            break;
                        }
                    }
                    if (isNegSubEleUnitCost) {
                        String billnum = (String) paramMap.get("billno");
                        String errorMsg = String.format(
                                ResManager.loadKDString("\r\n%1$s单据更新后存在单位成本子要素小于0的数据，不允许更新。", "ExpBillCostTask_13",
                                        "fi-cal-formplugin"),
                                billnum);
                        errBuffer.append(errorMsg);
                        continue;
                    } else {
                        for (CostSubElementInfo subElementInfo : subElementInfoList) {
                            long id = subElementInfo.getId();
                            BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                            BigDecimal subEleCost = subElementInfo.getActualCost();
                            // This branch queues no entry-level row, so if no record queues one,
                            // dealUpdateSql derives entry costs from the sub-elements instead.
                            costDetailList.add(new Object[] { subEleUnitCost, subEleCost, entryId, id });
                        }
                    }
                    
                } else {
                    //如果子要素没有值，实际成本全部作为材料成本
                    Object[] purchaseParam = new Object[7];
                    purchaseParam[0] = unitactualcost;
                    purchaseParam[1] = actualcost;
                    purchaseParam[2] = actualcost;
                    purchaseParam[3] = unitactualcost;
                    purchaseParam[4] = BigDecimal.ZERO;
                    purchaseParam[5] = BigDecimal.ZERO;
                    purchaseParam[6] = entryId;
                    purchaseBill.add(purchaseParam);
                }
            }
            // Only records that passed every check add their entry and record ids here.
            entryIdSet.add(entryId);
            idSet.add(costRecordId);
        }
        // After the loop below, this holds the status of the last record in paramList.
        String billStatusValue = null;
        //相同的billstatus数据放在一起
        Map<String, List<Map<String, Object>>> billStatusAndData = new HashMap<>(16);
        for (Map<String, Object> record : paramList) {
            Object billStatus = record.get("billstatus");
            billStatusValue = billStatus == null ? null : (String) billStatus;
            if (!billStatusAndData.containsKey(billStatusValue)) {
                List<Map<String, Object>> datas = new ArrayList<>(16);
                datas.add(record);
                billStatusAndData.put(billStatusValue, datas);
            } else {
                List<Map<String, Object>> datas = billStatusAndData.get(billStatusValue);
                datas.add(record);
            }
        }

        Map<String, Object> mark = new HashMap<>(16);
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        for (Entry<String, List<Map<String, Object>>> entry : billStatusAndData.entrySet()) {
            String curStatus = entry.getKey();
            List<Map<String, Object>> curData = entry.getValue();
            // Status "B" also runs the audit through the business service after the update.
            if ("B".equals(curStatus)) {
                // isCommitStatus is taken from billStatusValue, the last record's status, not from
                // curStatus; the same holds in the other branch.
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                // Each group's call receives the full lists built from all records, not just this
                // group's records.
                balUpdateOpFlags.addAll(dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap,
                        cosTypeMaterialMap, defaultElementIds, isCostRecordDetail, idSet, mark));
                Map<String, Set<Long>> tableAndId = new HashMap<>(16);
                for (Map<String, Object> row : curData) {
                    // A missing business bill id becomes 0.
                    Long bizBillId = row.get("bizbillid") == null ? 0L : Long.parseLong(row.get("bizbillid").toString());
                    String tableName = row.get("bizentityobject") == null ? null : (String) row.get("bizentityobject");
                    if (!tableAndId.containsKey(tableName)) {
                        Set<Long> ids = new HashSet<>(16);
                        ids.add(bizBillId);
                        tableAndId.put(tableName, ids);
                    } else {
                        Set<Long> ids = tableAndId.get(tableName);
                        ids.add(bizBillId);
                    }
                }
                for (Entry<String, Set<Long>> e : tableAndId.entrySet()) {
                    String tableName = e.getKey();
                    Set<Long> ids = e.getValue();
                    // Loads the business bills of one entity type at a time for the audit call.
                    DynamicObject[] bizBillDycs = new SyncSimpleDycHelper().getSimpleBillDycs(tableName, ids);
                    //调用业务插件，审核
                    Map map = new HashMap<>(2);
                    map.put("type", BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue());
                    map.put("billStatus", paramObjMap.get("BILLSTATUS"));
                    // The result maps a bill id to its failure reason; a null result adds no
                    // message.
                    Map<Long, String> result = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal",
                            "CalBizService", "doServiceSync", new Object[] { ActionEnum.AUDIT.getValue(), map, bizBillDycs });
                    if (result != null) {
                        Set<Long> preIds = result.keySet();
                        DataSet idAndBillNo = QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName,
                                "id,billno", new QFilter[] { new QFilter("id", "in", preIds) }, null);
                        Map<Long, String> idAndBillNoMap = new HashMap<>(16);
                        for (Row row : idAndBillNo) {
                            Long id = row.getLong("id");
                            String billNo = row.getString("billno");
                            idAndBillNoMap.put(id, billNo);
                        }
                        // When none of the returned ids is found in the table, no message is added
                        // for this table.
                        if (idAndBillNoMap.isEmpty()) {
                            continue;
                        }
                        StringBuilder errIdAndMsg = new StringBuilder();
                        for (Entry<Long, String> info : result.entrySet()) {
                            Long preId = info.getKey();
                            String errReason = info.getValue();
                            // An id without a matching bill number prints as "null" before its
                            // reason.
                            errIdAndMsg.append(idAndBillNoMap.get(preId)).append(" : ").append(errReason).append(" ");
                        }
                        String value = errIdAndMsg.toString();
                        if (!StringUtils.isEmpty(value)) {
                            // Caps the text at 2,000 characters: 2,500 characters of failures keep
                            // only the first 2,000.
                            String errBillNos = value.length() > 2000 ? value.substring(0, 2000) : value;
                            String msg = ResManager.loadKDString("\r\n单据：", "ExpBillCostTask_6", "fi-cal-formplugin");
                            errBuffer.append(msg).append(errBillNos);
                        }
                    }
                }
            } else {
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                balUpdateOpFlags.addAll(dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap, cosTypeMaterialMap, defaultElementIds, isCostRecordDetail, idSet, mark));
            }
        }

        //对差量更新做统一合并
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        // Waits once for all balance operations collected across the status groups.
        balanceOpInvoker.waitingBalUpdate("cal_bal", balUpdateOpFlags);
        return errBuffer.toString();
    }

    /**
     * description: 处理成组成本记录：成组单据已生成凭证时返回其单号，否则把成组单据的成本更新参数加入待更新列表
     *
     * @param twinsCostRecordMap
     * @param paramMap
     * @param purchaseBill
     * @param isCostRecordDetail
     * @param cosTypeMaterialMap
     * @param costDetailList
     * @param entryIdSet
     * @param costTypeId
     * @param idSet
     * @return java.lang.String
     */
    @SuppressWarnings("unchecked")
    private String dealTwinsCostRecord(Map<Long, DynamicObject> twinsCostRecordMap,
                                       Map<String, Object> paramMap, List<Object[]> purchaseBill,
                                       Boolean isCostRecordDetail,
                                       Map<String, Long[]> cosTypeMaterialMap, List<Object[]> costDetailList,
                                       Set<Long> entryIdSet, long costTypeId, Set<Long> idSet) throws IOException {
        // Records are matched to group records by business bill entry id; the cast needs the value
        // to be a Long.
        long bizEntryId = (long) paramMap.get("bizentryid");
        DynamicObject twinsCostRecord = twinsCostRecordMap.get(bizEntryId);
        // With no group record, nothing is queued and null lets the caller continue.
        if (twinsCostRecord != null) {
            boolean isvoucher = twinsCostRecord.getBoolean("isvoucher");
            if (isvoucher) {
                // A group record that already has a voucher stops the caller's record with this
                // bill number.
                return twinsCostRecord.getString("billno");
            }
            long groupEntryId = twinsCostRecord.getLong("entry.id");
            long groupId = twinsCostRecord.getLong("id");
            if (!isCostRecordDetail) {
                BigDecimal materialCost = new BigDecimal(
                        paramMap.get("materialcost").toString());
                BigDecimal unitMaterialCost = new BigDecimal(
                        paramMap.get("unitmaterialcost").toString());
                BigDecimal processCost = new BigDecimal(paramMap.get("processcost").toString());
                BigDecimal unitProcessCost = new BigDecimal(paramMap.get("unitprocesscost").toString());
                // A negative unit amount skips the group record without a message; the caller's
                // own check then reports the record.
                if (unitMaterialCost.compareTo(BigDecimal.ZERO) < 0
                        || unitProcessCost.compareTo(BigDecimal.ZERO) < 0) {
                    return null;
                }
                // Fee, resource, manufacturing cost and base quantity come from the group record,
                // while material and process cost come from the edited record.
                BigDecimal groupFee = getFieldBigDecimal(twinsCostRecord, "entry.fee");
                BigDecimal groupResource = getFieldBigDecimal(twinsCostRecord, "entry.resource");
                BigDecimal groupManufactureCost = getFieldBigDecimal(twinsCostRecord, "entry.manufacturecost");
                BigDecimal groupBaseQty = getFieldBigDecimal(twinsCostRecord, "entry.baseqty");
                // Example: material 100, process 20, fee 5, resource 0 and manufacturing 0 give
                // 125; with a base quantity of 10, the unit cost below is 12.5000000000.
                BigDecimal actualCost =
                        materialCost.add(processCost).add(groupFee).add(groupResource).add(groupManufactureCost);
                // Half up at 10 decimals. Example: 100 / 3 gives 33.3333333333.
                // A base quantity of zero, including a null one turned into zero, makes divide
                // throw ArithmeticException and ends the whole review.
                BigDecimal groupUnitActualCost = actualCost.divide(groupBaseQty, 10, RoundingMode.HALF_UP);
                Object[] groupPurchaseParam = new Object[7];
                groupPurchaseParam[0] = groupUnitActualCost;
                groupPurchaseParam[1] = actualCost;
                groupPurchaseParam[2] = materialCost;
                groupPurchaseParam[3] = unitMaterialCost;
                groupPurchaseParam[4] = processCost;
                groupPurchaseParam[5] = unitProcessCost;
                // The row updates the group record's own entry, not the edited one.
                groupPurchaseParam[6] = groupEntryId;
                purchaseBill.add(groupPurchaseParam);
                //直接材料成本要素
                Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
                Long defaultMetriaElemnet = defaultElementIds[0];
                // The sub-element row carries only the material cost, unlike the caller's row,
                // which carries the full actual cost.
                costDetailList.add(new Object[] { unitMaterialCost, materialCost, groupEntryId, defaultMetriaElemnet });
            } else {
                List<String> paramStrList = (List<String>) paramMap.get("subElementInfoList");
                if (paramStrList != null) {
                    List<CostSubElementInfo> subElementInfoList = new ArrayList<>(16);
                    for (String param : paramStrList) {
                        subElementInfoList.add(JSONUtils.cast(param, CostSubElementInfo.class));
                    }

                    boolean isNegSubEleUnitCost = Boolean.FALSE;
                    for (CostSubElementInfo subElementInfo : subElementInfoList) {
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                            isNegSubEleUnitCost = Boolean.TRUE;
                            break;
                        }
                    }

                    // A negative sub-element unit cost skips the group record; the caller's own
                    // check then reports the record.
                    if (isNegSubEleUnitCost) {
                        return null;
                    } else {
                        for (CostSubElementInfo subElementInfo : subElementInfoList) {
                            long id = subElementInfo.getId();
                            BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                            BigDecimal subEleCost = subElementInfo.getActualCost();
                            costDetailList.add(new Object[] { subEleUnitCost, subEleCost, groupEntryId, id });
                        }
                    }

                } else {
                    //如果子要素没有值，实际成本全部作为材料成本
                    BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost").toString());
                    BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost").toString());
                    Object[] purchaseParam = new Object[7];
                    purchaseParam[0] = unitactualcost;
                    purchaseParam[1] = actualcost;
                    purchaseParam[2] = actualcost;
                    purchaseParam[3] = unitactualcost;
                    purchaseParam[4] = BigDecimal.ZERO;
                    purchaseParam[5] = BigDecimal.ZERO;
                    purchaseParam[6] = groupEntryId;
                    purchaseBill.add(purchaseParam);
                }
            }
            // Adding the group ids lets the sub-element roll-up, price source update and balance
            // update cover the group record too.
            entryIdSet.add(groupEntryId);
            idSet.add(groupId);
        }
        return null;
    }

    //在独立事务中更新成本，出现异常时回滚该事务
    private Set<String> dealUpdateSql(List<Object[]> purchaseBill, List<Object[]> costDetailList,
                                      Set<Long> entryIdSet, Map<String, Object> cacheMap,
                                      Map<String, Long[]> cosTypeMaterialMap, Long[] defaultElementIds,
                                      Boolean isCostRecordDetail, Set<Long> idSet, Map<String, Object> mark) {

        // Only the new balance model adds flags here; the old model updates balances directly and
        // returns an empty set.
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        // requiresNew commits this work apart from any outer transaction when the handle closes,
        // unless it was marked for rollback.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Missing values default to not committed and to an empty cost source.
                boolean isCommitStatus = mark.get("isCommitStatus") == null ? Boolean.FALSE.booleanValue()
                        : (boolean) mark.get("isCommitStatus");
                // 临时处理 costSrc 因上游缺少导致为空的问题
                String costSrcFromExpBill = mark.get("costSrc") == null ? "" : (String) mark.get("costSrc");

                if (null != purchaseBill && !purchaseBill.isEmpty()) {
                    // Skipped when no record queued an entry-level row.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                            getPurchaseUpdateSql(
                                    CostSrcEnum.EXPBILL.getValue().equals(costSrcFromExpBill)),
                            purchaseBill);
                }
                if (!costDetailList.isEmpty()) {
                    //补全子要素数据
                    DiffSubelementsHelper.completeCostRecordSubentry(costDetailList, 2, 3, new int[] { 0, 1 });
                    //更新子要素成本
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailList);
                    // Entry totals are rebuilt from sub-elements only when no entry-level row was
                    // written directly.
                    if (null == purchaseBill || purchaseBill.isEmpty()) {
                        //未直接更新分录成本时，按子要素汇总计算成本
                        CostElementHelper.calCostRecordAllCost(entryIdSet.toArray(new Long[0]), idSet);
                    }
                }
                // 更新成本价来源类型
                if (!entryIdSet.isEmpty()) {
                    updateCostPriceSource(entryIdSet);
                }

                // Balances are updated only when isCommitStatus is false and at least one entry
                // passed.
                if (!isCommitStatus && !entryIdSet.isEmpty()) {
                    //是否使用新余额模型
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance) {
                        //此锁在事务结束后释放
                        DLock lock = DLock.createReentrant(costAccountId + "expcostbal",
                                "fi-cal-ExpBillCostTask-dlock-bal");
                        CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(lock));
                        try (TraceSpan span = Tracer.create("ExpBillCostTask-newbal", "ExpBillCostTask-newbal")) {
                            lock.lock();
                            //收集后续统一处理
                            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                            // Balance operations are requested with status "C", and their flags
                            // are returned for the final wait in reviewBill.
                            balanceOpInvoker.setBillStatus("C");
                            balUpdateOpFlags.addAll(
                                    balanceOpInvoker.invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.DEAL_ABNORMAL_COST));
                        }
                    } else {
                        //旧余额模型直接更新余额
                        BalanceCalculator calculator = new BalanceCalculator();
                        calculator.updateBalance4Others(entryIdSet.toArray(), BalanceSourceEnum.DEAL_ABNORMAL_COST);
                    }
                }

                // The split set comes from cacheActualCostMap and covers every entry in the list,
                // including records rejected by the checks.
                Set<Long> splitEntryIdSet = (Set<Long>) cacheMap.get("splitEntryIdSet");
                // 更新拆分子单成本
                if (!splitEntryIdSet.isEmpty()) {
                    new ChildBillCostUpdateHelper(cosTypeMaterialMap, defaultElementIds, isCostRecordDetail)
                            .updateChildBillCost(splitEntryIdSet, costSrcFromExpBill);

                }
            } catch (Throwable t) {
                // Any failure rolls back every update in this transaction and is rethrown to
                // execute's handlers.
                tx.markRollback();
                throw t;
            }
        }
        return balUpdateOpFlags;
    }

    /**
     * Reads each entry's current price source, merges it with the expense-bill source through
     * CostPriceSourceTypeEnum, and writes all entries in one batch.
     */
    private void updateCostPriceSource(Set<Long> entryIdSet) {
        List<Object[]> sqlParams = new ArrayList<>(16);
        QFilter pricesourceqf = new QFilter("entry.id", "in", entryIdSet);
        DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "entry.id as entryid,entry.costpricesource as costpricesource",
                pricesourceqf.toArray(), null);
        // The try closes the DataSet once the rows are read.
        try (DataSet iterator = pricesourceds;) {
            for (Row pricesourced : iterator) {
                Long entryid = pricesourced.getLong("entryid");
                String oldcostpricesource = pricesourced.getString("costpricesource");
                String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource,
                        CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue());
                sqlParams.add(new Object[] { newcostpricesource,
                        CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getDesignated(), entryid });
            }
            // No batch runs when none of the entry ids matched a cost record.
            if (sqlParams.size() > 0) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
            }
        }
    }

    /**
     * 取字段金额，为空时返回 0
     *
     * @param twinsCostRecord
     * @param field
     */
    private BigDecimal getFieldBigDecimal(DynamicObject twinsCostRecord, String field) {
        BigDecimal cost = twinsCostRecord.getBigDecimal(field);
        return cost == null ? BigDecimal.ZERO : cost;
    }

    /**
     * Returns three entries: previous actual cost by entry id, the entry ids of split bills, and
     * group records keyed by business bill entry id.
     */
    private Map<String, Object> cacheActualCostMap(List<Map<String, Object>> paramList) {
        Map<String, Object> cacheMap = new HashMap<>();
        Set<Long> entryIdSet = new HashSet<>(100);
        Set<Long> bizBillEntryIdSet = new HashSet<>(100);
        // 成本账簿id
        long costAccountId = 0;
        long bizEntryId = 0;
        for (Map<String, Object> map : paramList) {
            //成本记录分录
            entryIdSet.add((Long) map.get("entryid"));
            costAccountId = (long) map.get("costaccountid");
            bizEntryId = (long) map.get("bizentryid");
            bizBillEntryIdSet.add(bizEntryId);
        }
        // The cost record flag issplit marks which entries need child bill costs updated later.
        DynamicObjectCollection actualCostCol = QueryServiceHelper.query("cal_costrecord",
                "issplit,entry.id,entry.actualcost",
                new QFilter[] { new QFilter("entry.id", "in", entryIdSet) });
        Map<Long, BigDecimal> oldActualCostMap = new HashMap<Long, BigDecimal>();
        boolean issplit = false;
        Set<Long> splitEntryIdSet = new HashSet<Long>();
        long entryId = 0;
        for (DynamicObject entity : actualCostCol) {
            entryId = entity.getLong("entry.id");
            oldActualCostMap.put(entryId, entity.getBigDecimal("entry.actualcost"));
            //记录拆分单据的分录
            issplit = entity.getBoolean("issplit");
            if (issplit) {
                splitEntryIdSet.add(entryId);
            }
        }
        cacheMap.put("oldActualCostMap", oldActualCostMap);
        cacheMap.put("splitEntryIdSet", splitEntryIdSet);

        // 成组单成本调整
        QFilter twinsFilter = new QFilter("costaccount", "=", costAccountId);
        twinsFilter.and("entry.bizbillentryid", "in", bizBillEntryIdSet);
        twinsFilter.and("issplitcreate", "=", Boolean.FALSE);
        DynamicObjectCollection twinsCostRecords = QueryServiceHelper.query("cal_costrecord",
                "id,isvoucher,billno,entry.material.id,entry.bizbillentryid,entry.id,entry.materialcost,entry.fee,"
                        + "entry.resource,entry.actualcost,entry.manufacturecost,entry.processcost,"
                        + "entry.baseqty",
                twinsFilter.toArray());
        long bizbillentryid = 0;
        long twinsEntryId = 0;
        Map<Long, DynamicObject> twinsCostRecordMap = new HashMap<>();
        for (DynamicObject costRecord : twinsCostRecords) {
            twinsEntryId = costRecord.getLong("entry.id");
            // Entries being edited directly are excluded, so a record is never treated as its own
            // group record.
            if (entryIdSet.contains(twinsEntryId)) {
                continue;
            } else {
                bizbillentryid = costRecord.getLong("entry.bizbillentryid");
                // If two group records share a business bill entry id, the later one in query
                // order replaces the earlier one.
                twinsCostRecordMap.put(bizbillentryid, costRecord);
            }
        }
        cacheMap.put("twinsCostRecordMap", twinsCostRecordMap);
        return cacheMap;
    }

    /**
     * Recomputes and saves each sub-element's unit cost as actual cost divided by base quantity.
     */
    private void caculateDetailUnitActual(List<Long> entryIdSet) {

        DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
                "id,entryid,costsubelement,actualcost,unitactualcost,"
                        + "costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
                new QFilter("entryid", "in", entryIdSet).toArray());
        BigDecimal actualcost;
        BigDecimal baseqty;
        BigDecimal unitActualcost;
        // 单据保留10位精度
        for (DynamicObject costDetail : costDetailArray) {
            actualcost = costDetail.getBigDecimal("actualcost");
            baseqty = costDetail.getBigDecimal("baseqty");
            // A zero base quantity leaves the stored unit cost as is. Otherwise, for example, 100
            // divided by 8 gives 12.5000000000, half up at 10 decimals.
            if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                unitActualcost = actualcost.divide(baseqty, 10, RoundingMode.HALF_UP);
                costDetail.set("unitactualcost", unitActualcost);
            }
        }
        SaveServiceHelper.save(costDetailArray);
    }

    /**
     * The SQL text is the same for either flag value; the placeholders follow the order of the
     * seven-element rows from reviewBill.
     */
    private String getPurchaseUpdateSql(boolean costSrcFromExpBill) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" funitactualcost = ? ,factualcost = ?, ");
        sql.append(" fmaterialcost = ?,funitmaterialcost= ?, ");
        sql.append(" fprocesscost = ?,funitprocesscost= ? ");
        sql.append(" ,fcostsrc = 'D'"); // 更新后的成本来源固定为D
        sql.append(" where fentryid = ?");
        return sql.toString();
    }

    private String getCostRecordDetailSql() {
        // Placeholder order: unit cost, cost, entry id, sub-element id, matching the rows in
        // costDetailList.
        return " update t_cal_costrecord_detail set funitactualcost = ?, factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    }
}
