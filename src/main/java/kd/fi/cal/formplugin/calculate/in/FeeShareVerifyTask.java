/*
 * Runs fee allocation for one accounting organization as a scheduled task, under a distributed
 * lock keyed by that organization. `execute` takes the lock and a sharding hint, then calls
 * `doShare`. `doShare` calls `getMatchResultMap`, which chains `getPageMainBill`,
 * `getPageAsstBill`, `getBizDateFilter`, rule matching and `getAsstUnMainAccount`. It then
 * allocates each matched payable entry with a material or expense-item algorithm, each in its own
 * new transaction. Ids that `FeeSharePrepare` collects as successful drive a balance update and a
 * direct SQL update of the payable entries. The field `asstQfilter` is set in `execute` and read
 * later by `getPageAsstBill`, and the result text is always sent as a message and written to the
 * app log.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.matchrule.MatchResult;
import kd.fi.cal.business.matchrule.MatchRuleAlgorithm;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 * 费用分摊校验
 */
public class FeeShareVerifyTask extends AbstractTask {
    /**
     * Prefix of the lock key; `execute` appends the organization id, so two runs for the same
     * organization cannot overlap, while different organizations run independently.
     */
    private static final String DLOCK_KEY_PRE = "fi-cal-FeeShareVerifyPlugin";
    /**
     * Serialized `QFilter` from the task parameters, reassigned on every `execute` call and read
     * by `getPageAsstBill`, so it is only valid after `execute` has set it.
     */
    private String asstQfilter;

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // CALORG arrives as a string and `Long.parseLong` fails with `NumberFormatException` if it
        // is missing or not numeric, before any lock is taken or message is sent.
        long calOrgId = Long.parseLong((String) paramMap.get("CALORG"));
        asstQfilter = (String) paramMap.get("asstQfilter");
        // These bill ids feed the sharding hint below, which routes queries on
        // `t_cal_calcostrecord` by `fbizbillid` within this set.
        Long[] bizbillids=SerializationUtils.fromJsonString((String) paramMap.get("asstbizbillids"),Long[].class);
        // 费用分摊任务名称
        DynamicObject calOrg = BusinessDataServiceHelper.loadSingle(calOrgId, "bos_org");
        String content =
            String.format(ResManager.loadKDString("核算组织（%1$s）", "FeeShareVerifyTask_17", "fi-cal-formplugin", new Object[] {}),
                calOrg.getString("name"));
        String calOrgName = content;
        // Built before the try block so the finally block can always send it, whatever the
        // outcome.
        MessageInfo msgInfo = getMessageInfo();
        // 锁
        String key = DLOCK_KEY_PRE + calOrgId;
        // 获取不到锁，抛出异常提醒用户有任务在跑
        try (DLock lock = DLock.create(key, DLOCK_KEY_PRE + "-dlock");
        		ShardingHintContext context = ShardingHintContext.create("t_cal_calcostrecord", 
        				new ShardingHintContext.ShardingHintCondition[] {new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizbillids)})){
            // `tryLock` does not wait; a second run for the same organization fails at once with
            // the message below.
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                String msg = String.format(
                    ResManager.loadKDString("%1$s正在费用分摊，请稍后再试。", "FeeShareVerifyTask_18", "fi-cal-formplugin", new Object[] {}), calOrgName);
                throw new KDBizException(msg);
            }
            // The sharding hint is activated only after the lock is held, so it covers every query
            // made inside `doShare`.
            context.set();
            FeeShareResultMsg resultMsg = new FeeShareResultMsg();
            // 执行费用分摊
            this.doShare(paramMap, resultMsg);
            // On normal completion the message holds the combined per-entry success and failure
            // lines gathered by `doShare`.
            msgInfo.setMessageContent(new LocaleString(resultMsg.getResultMsg()));

        } catch (KDBizException e) {
            // Business errors are shown to the user as their own text and then rethrown, so the
            // scheduler still records the task as failed.
            msgInfo.setMessageContent(new LocaleString((e).getMessage()));
            throw e;
        } catch (Exception e) {
            // Any other exception is reported as the first 255 characters of its stack trace and
            // rethrown.
            msgInfo.setMessageContent(new LocaleString(ExceptionUtils.getExceptionStackTraceMessage(e).substring(0, 255)));
            throw e;
        } finally {
            // Runs on success and failure alike: the user gets the message, and the app log stores
            // the same content under the fee-share operation name.
            MessageCenterServiceHelper.sendMessage(msgInfo);
            String opName = ResManager.loadKDString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin", new Object[] {});
            CalLogInfo calLogInfo = CalLogUtils.buildCalAppLog("cal_fee_share", opName, msgInfo.getMessageContent().getLocaleValue(), calOrgId);
            CalLogUtils.addLog(calLogInfo);
        }
    }

    /**
     * 执行费用分摊
     * @param paramMap
     * @param resultMsg
     */
    private void doShare(Map<String, Object> paramMap, FeeShareResultMsg resultMsg) {
        // The returned map carries the keys `asstUnMainAccount`, `asstCostRecordEntryIdMap`,
        // `matchResultMap` and `bizdatefilter`; all of them are passed on to the algorithm.
        Map<String, Object> matchAndAsstAccountMap = this.getMatchResultMap(paramMap);
        Map<DynamicObject, List<DynamicObject>> matchResultMap =
            (Map<DynamicObject, List<DynamicObject>>)matchAndAsstAccountMap.get("matchResultMap");
        // One `FeeSharePrepare` is shared by all entries and collects the ids of successful
        // allocations, which the steps after the loop read.
        FeeSharePrepare feeSharePrepare = new FeeSharePrepare(paramMap, matchResultMap,
            (List<DynamicObject>)matchAndAsstAccountMap.get("asstUnMainAccount"),
            (Map)matchAndAsstAccountMap.get("bizdatefilter"));
        FeeShareAlgorithm feeShareAlgorithm = null;
        // 分摊结果信息
        String content;
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : matchResultMap.entrySet()) {
            // 应付单分录
            DynamicObject mainBill = entry.getKey();
            long apBillMaterialId = mainBill.getLong("material_id");
            long apBillExpenseitemId = mainBill.getLong("expenseitem_id");
            // An expense item id of 0 selects material-based allocation; any other value selects
            // expense-item allocation.
            boolean materialFeeShare = apBillExpenseitemId == 0;
            // 过滤掉非同物料的费用记录（不是同物料的收费成本记录不参与物料分摊）
            List<DynamicObject> asstBills = this.checkAsstBills(entry.getValue(), materialFeeShare, apBillMaterialId);
            // An entry with nothing left to allocate is recorded as a failure, and the loop goes
            // on to the next entry.
            if (asstBills.isEmpty()) {
                content =
                    "\r\n" + String.format(ResManager.loadKDString("应付单“%1$s”分摊失败，未找到匹配数据。", "FeeShareVerifyTask_19", "fi-cal-formplugin", new Object[] {}),
                        ((DynamicObject)mainBill.getParent()).getString("billno"));
                resultMsg.addFault(content);
                continue;
            }
            // 创建分摊对象算法
            if (materialFeeShare) {
                feeShareAlgorithm = FeeShareAlgoFactory.MaterialFeeShare.create();
            } else {
                feeShareAlgorithm = FeeShareAlgoFactory.ExpenseItemFeeShare.create();
            }
            FeeShareRelation feeShareRelation = new FeeShareRelation(mainBill);
            // Each entry runs in a new transaction. A `KDBizException` rolls back only that entry,
            // is recorded as a failure and the loop continues. Any other throwable rolls back and
            // rethrows, which stops the remaining entries while earlier ones stay committed.
            try (TXHandle h1 = TX.requiresNew()) {
                try {
                    feeShareAlgorithm.excuteFeeShare(feeSharePrepare, matchAndAsstAccountMap, feeShareRelation, asstBills);
                    content = "\r\n"
                        + String.format(ResManager.loadKDString("应付单“%1$s”分摊成功。", "FeeShareVerifyTask_20", "fi-cal-formplugin", new Object[] {}),
                            ((DynamicObject)mainBill.getParent()).getString("billno"));
                    resultMsg.addSuccess(content);
                } catch (KDBizException e1) {
                    content = "\r\n" + String.format(
                        ResManager.loadKDString("应付单编号：%1$s分摊失败%2$s。", "FeeShareVerifyTask_21", "fi-cal-formplugin", new Object[] {}),
                        ((DynamicObject)mainBill.getParent()).getString("billno"), e1.getMessage());
                    resultMsg.addFault(content);
                    h1.markRollback();
                } catch (Throwable e) {
                    h1.markRollback();
                    throw e;
                }
            }
        }

        // The balance update is called only under the new balance model and only when at least one
        // assist cost record was allocated successfully.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance && !feeSharePrepare.getSuccAssBillIds().isEmpty()) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(feeSharePrepare.getSuccAssBillIds(), BalanceSourceEnum.FEE_DIVIDE);
        }
        // For every successfully allocated payable entry, sets the allocated flag and moves the
        // unallocated amount into the allocated amount. For example, unallocated 100 becomes
        // allocated 100 and unallocated 0. The allocated amount is overwritten, not added to. Once
        // the flag is set, `getMainBillEntry` rejects these entries in later runs.
        if (!feeSharePrepare.getSuccMainBillEntryIds().isEmpty()) {
            try (TXHandle h2 = TX.requiresNew()) {
                // Builds the SQL IN list from the id set; both statements run on the "ap" route in
                // one new transaction, separate from the per-entry ones.
                String entryIds = DBUtil.getInStringFromSet2(feeSharePrepare.getSuccMainBillEntryIds());
                String updateSql = "update t_ap_finapbilldetailentry set fisallocate  = 1 where fentryid in " + entryIds;
                DB.execute(new DBRoute("ap"), updateSql);
                String updateSql1 = "update t_ap_finapbilldetailentry_e set fallocatedamt  = funallocatedamt,funallocatedamt = 0 where fentryid in "
                    + entryIds;
                DB.execute(new DBRoute("ap"), updateSql1);
            }
        }
    }

    private MessageInfo getMessageInfo() {
        MessageInfo msgInfo = new MessageInfo();
        // Only the user running the task receives the result message.
        List<Long> userList = new ArrayList<>(16);
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setMessageTitle(ResManager.getLocaleString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin"));
        msgInfo.setMessageTag(ResManager.getLocaleString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin"));
        return msgInfo;
    }

    /**
     * Flattens the calentryid of every cost record in every matched list into one set; duplicates
     * across lists collapse into one value.
     */
    private Set<Long> getCalEntryId(Collection<List<DynamicObject>> mapValues) {
        Set<Long> calEntryIdSet = new HashSet<>();
        for (List<DynamicObject> list : mapValues) {
            for (DynamicObject dynamicObject : list) {
                calEntryIdSet.add(dynamicObject.getLong("calentryid"));
            }
        }
        return calEntryIdSet;
    }

    /**
     * 1、界面过滤过的数据加载 2、主方成本记录匹配到的应付单据行的收费成本过滤。
     * 
     * @param paramMap
     * @return
     */
    private Map<String, Object> getMatchResultMap(Map<String, Object> paramMap) {
        // 根据页面传递过来的应付单id和分录id将应付单据数据查出来
        Collection<DynamicObject> mainBillList = this.getPageMainBill(paramMap);
        // Element 0 holds the calentry ids of the selected cost records; they drive both the
        // record query and the count check below.
        Object[] asstSetArray = SerializationUtils.fromJsonString((String)paramMap.get("asstSetArray"), Object[].class);
        // 辅助收费成本核算记录id
        List<Long> calEntryIdList = (List<Long>)asstSetArray[0];
        Map<String, Object> asstBillListMap = this.getPageAsstBill(calEntryIdList, mainBillList);
        Object mainCostRecordObj = asstBillListMap.get("MAIN");
        List<DynamicObject> mainCostRecords = new ArrayList<>();
        if(mainCostRecordObj != null)
        {
            mainCostRecords = (List<DynamicObject>)mainCostRecordObj;
        }
        Object asstCostRecordObj = asstBillListMap.get("ASST");
        List<DynamicObject> asstCostRecords = new ArrayList<>();
        if(asstCostRecordObj != null)
        {
            asstCostRecords = (List<DynamicObject>)asstCostRecordObj;
        }

        Object mainCount = asstBillListMap.get("MAINENTRYCOUNT");
        int mainCounts = 0;
        if(mainCount != null)
        {
            mainCounts = (int)mainCount;
        }
        // Every selected calentry id must still appear as a main-account entry. For example, if 5
        // ids are selected but only 4 main-account entries survive the charge-off and enable
        // filters, 4 != 5 and the run stops before any allocation.
        if (mainCostRecords.isEmpty() || (mainCounts != calEntryIdList.size())) {
            throw new KDBizException(ResManager.loadKDString("辅方单据中的核算成本记录数据存在已被删除或者已被冲销数据，请刷新页面重新分摊。",
                "FeeShareVerifyTask_16", "fi-cal-formplugin", new Object[] {}));
        }

        Object matchruleid = paramMap.get("matchingcondition");
        // Matches the payable bill `detailentry` rows against the main cost record `entry` rows
        // with the chosen rule; the result maps each payable entry to its matched cost records.
        MatchRuleAlgorithm matchRule = new MatchRuleAlgorithm(matchruleid, "detailentry", "entry");
        MatchResult resultRule = matchRule.matchRules(mainBillList, mainCostRecords);
        // 根据规则匹配主方应付单据行下的收费成本记录
        Map<DynamicObject, List<DynamicObject>> matchResultMap = resultRule.getResultmap();
        // 匹配上的主方应付单据行下的收费成本
        Collection<List<DynamicObject>> mainCostRecordCollection = matchResultMap.values();

        // Trims the assist-account records to the calentryids that the rule actually matched and
        // builds the calentryid-to-assist-entry index.
        Map<String, Object> asstUnMainAccount = this.getAsstUnMainAccount(mainCostRecordCollection, asstCostRecords);

        asstUnMainAccount.put("matchResultMap", matchResultMap);
        // 归集业务日期过滤
        asstUnMainAccount.put("bizdatefilter", asstBillListMap.get("BIZDATEFILTER"));
        return asstUnMainAccount;
    }

    /**
     * 获取辅方成本记录中与主方匹配结果对应的分录，以及核算分录id与辅方成本记录分录id的对应关系。
     * 
     * @param mapValues
     * @param asstCostRecords
     * @return
     */
    private Map<String, Object> getAsstUnMainAccount(Collection<List<DynamicObject>> mapValues,
        List<DynamicObject> asstCostRecords) {
        Map<String, Object> resultMap = new HashMap<>();
        // 匹配上的主方应付单据行下的收费成本记录分录id
        Set<Long> calEntryIdSet = this.getCalEntryId(mapValues);
        long calEntryId = 0, entryId = 0;
        // 临时存放一个分录下核算成本分录id
        Set<Long> entryIdSet = null;
        // 主方收费成本对应辅方收费成本
        Map<Long, Set<Long>> asstCostRecordEntryIdMap = new HashMap<>();
        for (DynamicObject dynamicObject : asstCostRecords) {

            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("entry");
            // Iterating backwards lets `remove(i)` run without shifting entries not yet visited.
            for (int i = entryObj.size() - 1; i >= 0; --i) {
                calEntryId = entryObj.get(i).getLong("calentryid");
                // One calentryid can map to several assist entry ids, one per assist cost record
                // that carries it; the set also absorbs duplicates.
                if (calEntryIdSet.contains(calEntryId)) {
                    entryId = entryObj.get(i).getLong("id");
                    entryIdSet = asstCostRecordEntryIdMap.get(calEntryId);
                    if (entryIdSet == null) {
                        entryIdSet = new HashSet<>();
                        entryIdSet.add(entryId);
                        asstCostRecordEntryIdMap.put(calEntryId, entryIdSet);
                    } else {
                        asstCostRecordEntryIdMap.get(calEntryId).add(entryId);
                    }
                } else {
                    // Unmatched entries are removed from the loaded object itself. A record whose
                    // entries are all removed stays in the returned list with an empty entry
                    // collection.
                    entryObj.remove(i);
                }
            }
        }
        resultMap.put("asstUnMainAccount", asstCostRecords);
        resultMap.put("asstCostRecordEntryIdMap", asstCostRecordEntryIdMap);
        return resultMap;
    }

    /**
     * 获取页面勾选的应付单据
     * 
     * @param paramMap
     */
    private Collection<DynamicObject> getPageMainBill(Map<String, Object> paramMap) {
        // Element 0 holds the selected payable bill ids, and element 1 holds the selected
        // `detailentry` ids.
        Object[] mainSetArray = SerializationUtils.fromJsonString((String)paramMap.get("mainSetArray"), Object[].class);
        List<Long> ids = (List<Long>)mainSetArray[0];
        List<Long> entryIds = (List<Long>)mainSetArray[1];
        // Throws if any selected entry is already allocated or its bill's status is not C; the
        // list itself comes back unchanged.
        entryIds = this.getMainBillEntry(entryIds);
        Object[] objArray = new Object[ids.size()];
        DynamicObject[] mainObj =
            BusinessDataServiceHelper.load(ids.toArray(objArray), MetadataServiceHelper.getDataEntityType("ap_finapbill"));
        // Fails when none of the bills could be loaded or no entry ids were given.
        if (mainObj.length == 0 || entryIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("分摊失败，主方单据中的应付单存在被删除、反审核或者已被分摊数据，请刷新页面重新分摊。", "FeeShareVerifyTask_15",
                "fi-cal-formplugin", new Object[] {}));
        }
        // 删除应付单下未被勾选的应付单分录
        for (DynamicObject dynamicObject : mainObj) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("detailentry");
            // Keeps only the selected entries on each loaded bill, removing backwards by index so
            // the removals do not skip rows.
            for (int i = entryObj.size() - 1; i >= 0; --i) {
                long eId = entryObj.get(i).getLong("id");
                if (!entryIds.contains(eId)) {
                    entryObj.remove(i);
                }
            }
        }
        return Arrays.asList(mainObj);
    }

    /**
     * 获取辅方单据
     * 
     * @param calEntryIdList
     * @param mainBillList
     * @return
     */
    private Map<String, Object> getPageAsstBill(List<Long> calEntryIdList, Collection<DynamicObject> mainBillList) {
        boolean isMainAccount;
        int mainEntryCount = 0;
        // Loads cost records that contain any selected calentry id, match the page filter, have an
        // enabled cost account, and are neither charge-off records nor charged off.
        QFilter costREcordFilter = new QFilter("entry.calentryid", "in", calEntryIdList);
        QFilter costAcountFilter = QFilter.fromSerializedString(asstQfilter);
        costREcordFilter.and(costAcountFilter);
         costREcordFilter.and("costaccount.enable", "=", "1");
        costREcordFilter.and("ischargeoff", "=", Boolean.FALSE);
        costREcordFilter.and("ischargeoffed", "=", Boolean.FALSE);
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", FeeShareHelper.getCostRecordFields(), costREcordFilter.toArray());
        long calEntryId = 0;
        for (DynamicObject dynamicObject : costRecords) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("entry");
            // Records loaded through an entry-level filter still carry all their entries, so
            // entries that were not selected are dropped here.
            for (int i = entryObj.size() - 1; i >= 0; --i) {
                calEntryId = entryObj.get(i).getLong("calentryid");
                if (!calEntryIdList.contains(calEntryId)) {
                    entryObj.remove(i);
                }
            }
        }

        List<DynamicObject> mainCostRecords = new ArrayList<>();
        List<DynamicObject> asstCostRecords = new ArrayList<>();
        // Records are split by whether their cost account is the main account; only the trimmed
        // entry counts of main records are summed for the check in `getMatchResultMap`.
        for (DynamicObject costRecord : costRecords) {
            isMainAccount = costRecord.getBoolean("costaccount.ismainaccount");
            if (isMainAccount) {
                mainCostRecords.add(costRecord);
                int costCount = costRecord.getDynamicObjectCollection("entry").size();
                mainEntryCount += costCount;
            } else {
                asstCostRecords.add(costRecord);
            }
        }
        Map<String, Object> costRecordMap = new HashMap<>();
        costRecordMap.put("ASST", asstCostRecords);
        costRecordMap.put("MAIN", mainCostRecords);
        costRecordMap.put("MAINENTRYCOUNT", mainEntryCount);
        // Built from all loaded records, main and assist together.
        costRecordMap.put("BIZDATEFILTER", this.getBizDateFilter(mainBillList, costRecords));
        return costRecordMap;
    }

    /**
     * For each payable bill, groups cost record entry ids by the later of the bill's bookdate and
     * the record's bookdate, then ORs one filter per date. For example, a bill on day 10 with
     * record A on day 5 and record B on day 15 gives (bookdate <= end of day 10 and invbillentryid
     * in A's ids) or (bookdate <= end of day 15 and invbillentryid in B's ids).
     */
    private Map<Long, QFilter> getBizDateFilter(Collection<DynamicObject> mainBillList, DynamicObject[] costRecords) {
        Map<Long, QFilter> bizDateFilterMap = new HashMap<>(16);
        for (DynamicObject mainBill : mainBillList) {
            Long mainBillId = mainBill.getLong("id");
            Date mainBizDate = mainBill.getDate("bookdate");

            Map<Date, Set<Long>> bizdateEntryIdsMap = new HashMap<>(16);
            for (DynamicObject costRecord : costRecords) {
                Date asstBizDate = costRecord.getDate("bookdate");
                Date bizDate = mainBizDate.after(asstBizDate) ? mainBizDate : asstBizDate;
                Set<Long> entryIds = bizdateEntryIdsMap.get(bizDate);
                if (entryIds == null) {
                    entryIds = new HashSet<>(16);
                    bizdateEntryIdsMap.put(bizDate, entryIds);
                }
                DynamicObjectCollection costRecordEntry = costRecord.getDynamicObjectCollection("entry");
                for (DynamicObject dynamicObject : costRecordEntry) {
                    entryIds.add(dynamicObject.getLong("id"));
                }
            }

            // With no cost records, no date groups exist, and the map holds null for that bill.
            QFilter qFilter = null;
            for (Map.Entry<Date, Set<Long>> mapEntry : bizdateEntryIdsMap.entrySet()) {
                QFilter bizDateFilter = new QFilter("bookdate", "<=", DateUtils.getDayEndTime(mapEntry.getKey()));
                bizDateFilter.and("entryentity.invbillentryid", "in", mapEntry.getValue());
                if (qFilter == null) {
                    qFilter = bizDateFilter;
                    continue;
                }
                qFilter.or(bizDateFilter);
            }
            bizDateFilterMap.put(mainBillId, qFilter);
        }
        return bizDateFilterMap;
    }

    /**
     * 校验分录所在应付单是否已被分摊或未审核
     * 
     * @param entryIds
     * @return
     */
    private List<Long> getMainBillEntry(List<Long> entryIds) {
        // True when any bill holding a selected entry has that entry flagged as allocated, or has
        // a status other than C.
        boolean exists = QueryServiceHelper.exists("ap_finapbill", new QFilter("detailentry.id", "in", entryIds)
            .and(new QFilter("detailentry.isallocate", "=", "1").or("billstatus", "!=", "C")).toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("分摊失败，主方单据中的应付单存在被删除、反审核或者已被分摊数据，请刷新页面重新分摊。", "FeeShareVerifyTask_15",
                "fi-cal-formplugin", new Object[] {}));
        }
        return entryIds;
    }

    /**
     * 物料分摊：过滤掉非同物料的费用记录 费用项目分摊：保持原状
     * 
     * @param value
     * @param materialFeeShare
     * @param apBillMaterialId
     * @return
     */
    private List<DynamicObject> checkAsstBills(List<DynamicObject> value, boolean materialFeeShare,
        long apBillMaterialId) {
        // Only material-based allocation filters; expense-item allocation returns the list as
        // given.
        if (materialFeeShare) {
            DynamicObject costRecord = null;
            Iterator<DynamicObject> iterator = value.iterator();
            while (iterator.hasNext()) {
                costRecord = iterator.next();
                // A cost record is dropped when its material differs from the payable entry's
                // material; `iterator.remove` changes the caller's list.
                if (costRecord.getLong("material_id") != apBillMaterialId) {
                    iterator.remove();
                }
            }
        }
        return value;
    }
}
