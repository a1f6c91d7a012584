/*
 * Rebuilds the grouping relations of business bills, selected by bill numbers or a start date, and
 * then refreshes balances for the business bills it reports. `execute` reads the task parameters.
 * When the hand-group-bill setting is on, it holds a per-account distributed lock for the whole
 * run. It then chooses a path by group model: the business-group model goes through
 * `BizGroupRecordHelper`, with optional day splitting. Any other model goes through
 * `rebuildGroupRecordByHand`, which deletes the existing relations through `deleteGroupRecords`
 * before creating new ones. The returned business bill ids are batched, mapped to cost record ids
 * by `getCostRecIds`, and passed to the balance update.
 */
package kd.fi.cal.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordHelper;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description 生成或删除业务单据的成组关系
 */
public class BillGroupSettingHandleTask extends AbstractTask {

    /**
     * The current account id is appended to this prefix, so runs for different accounts lock
     * separately, while two runs for the same account contend for one lock.
     */
    private static final String DLOCK_KEY = "cal_refreshGroupLock#";

    @Override
    public void execute(RequestContext arg0, Map<String, Object> paramMap) throws KDException {
        // Declared outside the try block so the finally block can release it; it stays null when
        // the setting is off, and then nothing is released.
        DLock lock = null;
        try (AlgoContext context = Algo.newContext()) {
            boolean handGroupbillSet = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HAND_GROUPBILL_SETTING);
            if (handGroupbillSet) {
                lock = DLock.create(DLOCK_KEY + CacheKeyUtil.getAcctId());
                // If the lock is not acquired, the task stops with a business error instead of
                // rebuilding alongside another run for the same account.
                if (!lock.tryLock()) {
                    ErrorCode errorCode = new ErrorCode("refresActGroupRunning",
                            ResManager.loadKDString("后台正在刷新成组关系数据，请稍后再试。", "CostAccountGroupRecordHelper_2", "fi-cal-business", new Object[0]));
                    throw new KDBizException(errorCode, new Object[0]);
                }
            }
            String billnos = (String)paramMap.get("billnos");
            String startdateStr = (String)paramMap.get("startdate");
            String bizentityobjects = (String)paramMap.get("bizentityobjects");
            // The start date arrives as a string of epoch milliseconds; an empty or missing value
            // leaves it null, and a non-numeric value makes `Long.parseLong` throw.
            Date startdate = null;
            if (!StringUtils.isEmpty(startdateStr)) {
                startdate = new Date(Long.parseLong(startdateStr));
            }
            Set<String> billnoSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(billnos)) {
                // 支持用分号和换行方式输入编码
                billnos = billnos.trim();
                // Whitespace, line breaks and semicolons all become commas, so "A001;A002\nA003"
                // splits into A001, A002, A003; runs of separators leave empty tokens, which the
                // loop drops.
                billnos = billnos.replaceAll("[\\s\\n\\r\\;]", ",");
                String[] billNos = billnos.split(",");
                for (String billno : billNos) {
                    if (StringUtils.isNotEmpty(billno)) {
                        billnoSet.add(billno.trim());
                    }
                }
            }
            Set<String> formids = new HashSet<>(4);
            if (StringUtils.isNotEmpty(bizentityobjects)) {
                // Entity ids are taken from a comma-separated list as they are, without trimming.
                for (String entityId : bizentityobjects.split(",")) {
                    formids.add(entityId);
                }
            }
            Set<Long> createBizBillIds = new HashSet<>(4);
            if (AcctGroupModelHelper.isBizGroupModel()) {
                int splitDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.HAND_BIZGROUPBILL_SPLITDAY);
                // Splitting only happens with a positive split-day setting and a start date. Each
                // pair from `getSplitDate` is used as [start, end], and ids from every pair are
                // merged. Otherwise one call covers everything from the start date with no end.
                if (splitDay > 0 && startdate != null) {
                    List<Date[]> splitDates = DateUtils.getSplitDate(startdate, splitDay);
                    for (Date[] splitDate : splitDates) {
                        try (TraceSpan span = Tracer.create("BillGroupSettingHandleTask" + splitDates.size(), "reCreateBizGroupRecord" + splitDates.size())) {
                            createBizBillIds.addAll(new BizGroupRecordHelper().reCreateBizGroupRecord(formids, billnoSet, splitDate[0], splitDate[1]));
                        }
                    }
                } else {
                    createBizBillIds = new BizGroupRecordHelper().reCreateBizGroupRecord(formids, billnoSet, startdate, null);
                }
            } else {
                // Any model other than the business-group model takes the delete-and-rebuild path,
                // which may return null or an empty set.
                createBizBillIds = rebuildGroupRecordByHand(startdate, billnoSet);
            }

            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
            // Balances are refreshed only when the new balance model is active, domain balances
            // need updating, and at least one business bill id came back.
            if (needUpdateDomainBal && isNewBalance && createBizBillIds != null && !createBizBillIds.isEmpty()) {
                int batchSize = new CalHugeInQueryHelper().getBatchSize();
                // Batching bounds each IN query; for example, 2500 ids with a batch size of 1000
                // give batches of 1000, 1000 and 500.
                List<List<Long>> queryBillIdList = Lists.partition(new ArrayList<>(createBizBillIds), batchSize);
                queryBillIdList.forEach(list -> {
                    Set<Long> costRecIds = getCostRecIds(new HashSet<Long>(list));
                    new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecIds, null);
                });
            }
        } finally {
            // Releasing in finally frees the lock even when a step above throws.
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * 按单据编码或开始日期重建成组关系
     *
     * @param startdate
     * @param billnoSet
     * @return
     */
    private Set<Long> rebuildGroupRecordByHand(Date startdate, Set<String> billnoSet) {
        // Set by whichever branch deletes group records, so the cost-domain insert below can run
        // for either branch.
        Set<Long> auditCalBizBill = null;
        // 不论业务单据是否是暂存还是已审核，将都删除成组关系
        BillGroupRelationHelper groupHelper = new BillGroupRelationHelper();
        // Bill numbers take precedence over the start date. With neither given, nothing is deleted
        // or created, `auditCalBizBill` stays null, and only the helper's reported ids are
        // returned.
        if (!billnoSet.isEmpty()) {
            QFilter deleteFilter = new QFilter("entryentity.billno", "in", billnoSet);

            // Existing relations are deleted before creation, so the relations built next replace
            // the old ones for the same bills.
            auditCalBizBill = deleteGroupRecords(deleteFilter, billnoSet, startdate);
            // 按业务单据编码指定构建
            QFilter qFilter = new QFilter("bizbillno", "in", billnoSet);
            groupHelper.createRelations(qFilter);
        } else if (startdate != null) {
            QFilter deleteFilter = new QFilter("entryentity.bookdate", ">=", startdate);

            auditCalBizBill = deleteGroupRecords(deleteFilter, billnoSet, startdate);
            // 按业务日期指定构建
            QFilter qFilter = new QFilter("bookdate", ">=", startdate);
            groupHelper.createRelations(qFilter);
        }

        // Cost-domain groups are re-added only in the new group model, and only for the
        // calculation bills that `deleteGroupRecords` found with status "C".
        if (auditCalBizBill != null && !auditCalBizBill.isEmpty() && AcctGroupModelHelper.isNewGroupModel()) {
            // 新增核算域成组关系
            new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(auditCalBizBill, null);
        }

        // These are the ids that `createRelations` recorded on this helper instance, so the value
        // depends on the calls made above.
        Set<Long> createBizBillIds = groupHelper.getCreateBizBillIds();
        return createBizBillIds;
    }

    /**
     * 删除成组关系数据
     *
     * @param deleteFilter
     * @param billnoSet
     * @param startdate
     * @return
     */
    private Set<Long> deleteGroupRecords(QFilter deleteFilter, Set<String> billnoSet, Date startdate) {
        // Filled only on the new-group-model path; the old-model path always returns it empty.
        Set<Long> auditCalBizBill = new HashSet<>(16);
        // In the old model, record ids matched by `deleteFilter` are collected. The records and
        // the relations linked through `bizgrouprecordid` are then deleted by those ids.
        if (!AcctGroupModelHelper.isNewGroupModel()) {
            // 收集成组关系记录ID
            try (DataSet recordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_groupbillrecord",
                    "id,entryentity.bizbillid bizbillid", deleteFilter.toArray(), null)) {
                Set<Long> recordIds = new HashSet<>(16);
                for (Row row : recordDS) {
                    recordIds.add(row.getLong("id"));
                }
                // With no matching record, nothing is deleted.
                if (recordIds.isEmpty()) {
                    return auditCalBizBill;
                }
                // 删除成组单据记录
                DeleteServiceHelper.delete("cal_groupbillrecord", new QFilter("id", "in", recordIds).toArray());
                // 删除成组关系
                DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("bizgrouprecordid", "in", recordIds).toArray());
            }
            return auditCalBizBill;
        }

        // "1 != 1" matches no rows, so without bill numbers or a start date both queries come back
        // empty and the method returns at the empty check. This path builds its own filter and
        // does not use `deleteFilter`.
        QFilter bizFilter = QFilter.of("1 != 1");
        if (!billnoSet.isEmpty()) {
            bizFilter = new QFilter("bizbillno", "in", billnoSet);
        } else if (startdate != null) {
            bizFilter = new QFilter("bookdate", ">=", startdate);
        }
        // 查询出入库核算单
        DynamicObjectCollection inCalBills = QueryServiceHelper.query("cal_incalbill", "id,billstatus,bizbillid", bizFilter.toArray(), null);
        DynamicObjectCollection outCalBills = QueryServiceHelper.query("cal_outcalbill", "id,billstatus,bizbillid", bizFilter.toArray(), null);
        Set<Long> calBillIds = new HashSet<>(16);
        // Outbound rows are appended to the inbound collection, so one loop gathers ids from both
        // entities into a single set.
        inCalBills.addAll(outCalBills);
        for (DynamicObject inCalBill : inCalBills) {
            Long id = inCalBill.getLong("id");
            String status = inCalBill.getString("billstatus");
            calBillIds.add(id);
            // Only status "C" rows go into the returned set, while every row's id is deleted
            // below.
            if ("C".equals(status)) {
                auditCalBizBill.add(id);
            }
        }
        if (calBillIds.isEmpty()) {
            return auditCalBizBill;
        }
        // 扣减核算域成组关系
        new CostDomainGroupHelper().deleteAndUpdateCostDomainGroup(calBillIds);
        DeleteServiceHelper.delete("cal_groupbillrecord", new QFilter("entryentity.billid", "in", calBillIds).toArray());
        DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("entryentity.calbillid", "in", calBillIds).toArray());
        return auditCalBizBill;
    }

    /**
     * Looks up the cost records whose `bizbillid` is in the given batch and returns their ids,
     * which is an empty set when none match.
     */
    private Set<Long> getCostRecIds(Set<Long> allBizBillIds) {
        QFilter bizFilter = new QFilter("bizbillid", "in", allBizBillIds);
        Set<Long> costRecIds = new HashSet<>(16);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id", bizFilter.toArray(), null);
        for (Row row : costRecDs) {
            costRecIds.add(row.getLong("id"));
        }
        return costRecIds;
    }

}
