/*
 * Scheduled task that deletes the cost adjustment bills linked to chosen balance rows for one
 * costing organisation and cost account. It takes a distributed lock keyed on organisation and
 * account, then works out afresh which bills to delete by joining balance data with matched cost
 * adjustment data on the balance dimension fields. Inside a new transaction it unaudits audited
 * bills, keeps the bills no longer audited, releases their buffer-pool references, and deletes the
 * bills with their cal_balance_costadjust rows. A message to the requesting user is sent in every
 * outcome. It reports success by default, the collected unaudit errors if there are any, or the
 * exception text.
 */
package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.util.ArrayUtils;

public class ExceDeleteBillTask extends AbstractTask {

    /**
     * Key prefix; the organisation and cost account ids are appended to it to form the lock key.
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";

    private static final Log logger = LogFactory.getLog(ExceDeleteBillTask.class);
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    private static final String EXPORTFLAG = "exportflag";

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        long starttime = TimeServiceHelper.now().getTime();
        // 汇总条件
        String sumType = (String) paramMap.get("SUMTYPE");
        // userId and calorgId are parsed from their string form, but costaccountId is cast
        // directly, so it must arrive as a Long.
        long useId = Long.parseLong(paramMap.get("userId").toString());
        long calorgId = Long.parseLong(paramMap.get("calorgId").toString());
        long costaccountId = (Long) paramMap.get("costaccountId");
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(useId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin", new Object[0]));
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountId).toArray());
        // Success text is set up front and is replaced only by unaudit errors or an exception
        // message.
        String content = String.format(ResManager.loadKDString("成本账簿“%1$s”删单全部成功。", "ExceDeleteBillTask_1", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));
        msgInfo.setContent(content);

        String key = DLOCK_KEY + calorgId + costaccountId;
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-deletebill")) {
            // A non-blocking attempt: if another holder owns the same key, the task fails at once
            // and the failure text is sent in the message.
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试。", "ExceExportBillTask_4", "fi-cal-formplugin", new Object[0]));
            }
            //待删单抬头ID
            List<Long> costadjustbillids = (List<Long>) paramMap.get("costadjustbillids");
            //余额表id
            List<Long> balanceids = (List<Long>) paramMap.get("balanceids");
            // Both lists must be non-empty, although the supplied bill ids are then cleared and
            // replaced with ones derived from the balances.
            if (balanceids.size() == 0 || costadjustbillids.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("生成删单数据失败。", "ExceDeleteBillTask_5", "fi-cal-formplugin", new Object[0]));
            }
            //以下是带单的分录
            costadjustbillids.clear();
            QFilter qFilter = new QFilter("id", "in", balanceids);
            Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
            DataSet balDataSet = ExceCostHelper.buildBalanceData(qFilter, ExceCostHelper.getCostElementByCostAccount(costaccountId));
            DataSet costAdjust_matched_balend = ExceCostHelper.createCostAdjust_matched_BALEND(ExceCostHelper.getCostElementByCostAccount(costaccountId),
                    balDimFields, new QFilter[]{}, costaccountId, null, false);
            // Joins on every balance dimension field for the sum type, so only adjustment data
            // matching a selected balance on all dimensions is kept.
            JoinDataSet joinDataSet = balDataSet.join(costAdjust_matched_balend);
            for (String balDimField : balDimFields) {
                joinDataSet.on(balDimField, balDimField);
            }
            DataSet dataSet = joinDataSet.select(balDataSet.getRowMeta().getFieldNames(),
                            new String[]{"costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak", "margin"})
                    .finish();
            // Groups by all balance columns plus the bill columns and sums margin; only
            // costadjustbillid is read from the result.
            DataSet detailDatasetX = dataSet
                    .groupBy(ArrayUtils.concatAll(balDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak"}}))
                    .sum("margin").finish();
            // A set removes duplicates when one bill matches several balance rows.
            Set<Long> dbAdjustBillId = new HashSet<>(16);
            for (Row detailRow : detailDatasetX) {
                Long costadjustbillid = detailRow.getLong("costadjustbillid");
                dbAdjustBillId.add(costadjustbillid);
            }
            costadjustbillids.addAll(dbAdjustBillId);
            // No matching bill means the rows were already deleted, so the task stops before any
            // transaction.
            if (costadjustbillids.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("删单失败，数据已删单请刷新后再操作。", "ExceDeleteBillTask_6", "fi-cal-formplugin", new Object[0]));
            }

            // A separate transaction holds all deletions; any failure marks it for rollback and is
            // rethrown as a business exception.
            try (TXHandle tx = TX.requiresNew()) {  // 开启事务
                try {
                    //待删除的费用调整单id
                    List<Long> waitToDelete = new ArrayList<>(16);
                    //反审核已审核单据，并收集可删除的单据
                    String errorMessage = doUnAuditOperation(costadjustbillids, waitToDelete);
                    //解除缓存池引用
                    Set<Long> deleteIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", waitToDelete);
                    List<Long> deleteIdList = new ArrayList<>(deleteIds);
                    deleteCostadjustBillByIds("cal_costadjust_subentity", deleteIdList);
                    deleteBillByAdjustbillIds("cal_balance_costadjust", deleteIdList);
                    // An empty or null message keeps the success text.
                    if (errorMessage != null && errorMessage.trim().length() != 0) {
                        msgInfo.setContent(errorMessage);
                    }
                    // Logs the elapsed milliseconds since the task started.
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        } catch (KDBizException e) {
            msgInfo.setContent(e.getMessage());
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            msgInfo.setContent(e.getMessage());
            throw e;
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * Deletes rows of entityName whose id is in ids.
     */
    private void deleteCostadjustBillByIds(String entityName, List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    /**
     * Deletes rows of entityName whose costadjustbillid is in ids.
     */
    private void deleteBillByAdjustbillIds(String entityName, List<Long> ids) {
        QFilter filter = new QFilter("costadjustbillid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    /**
     * Deletes rows of entityName whose balanceid is in ids.
     */
    private void deleteBillByBalanceids(String entityName, List<Long> ids) {
        QFilter filter = new QFilter("balanceid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    /**
     * Unaudits the ids in status "C", then adds to container every id not in that status, with no
     * duplicates. It returns concatenated error text, which is empty when all unaudits succeed, or
     * null when none of the ids exist.
     */
    private String doUnAuditOperation(List<Long> ids, List<Long> container) {
        //已审核的费用调整单先执行反审核
        Map<String, Set<Long>> billStatusAndIds = new HashMap<>(16);
        QFilter idF = new QFilter("id", "in", ids);
        // Groups the bill ids by their current status so that only audited ones are sent to
        // unaudit.
        DataSet unAuditDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "id,billstatus", new QFilter[]{idF}, null);
        for (Row dy : unAuditDs) {
            String billstatus = dy.getString("billstatus");
            long billId = dy.getLong("id");
            Set<Long> billIds = billStatusAndIds.get(billstatus);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIds.add(billId);
                billStatusAndIds.put(billstatus, billIds);
            } else {
                billIds.add(billId);
            }
        }
        if (billStatusAndIds != null && billStatusAndIds.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (Map.Entry<String, Set<Long>> billStatusAndIdEntry : billStatusAndIds.entrySet()) {
                String billStatus = billStatusAndIdEntry.getKey();
                Set<Long> list = billStatusAndIdEntry.getValue();
                if ("C".equals(billStatus) && !list.isEmpty()) {
                    OperateOption op = OperateOption.create();
                    // Options passed to the unaudit operation, set for every batch.
                    op.setVariableValue("unwriteoff", "true");
                    op.setVariableValue("ishasright", "true");
                    // One unaudit call per status group. Each error or validation message is
                    // wrapped in the localised failure text and appended.
                    OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", list.toArray(), op);
                    if (!result.isSuccess()) {
                        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                        if (errors != null && !errors.isEmpty()) {
                            for (IOperateInfo error : errors) {
                                OperateInfo operror = (OperateInfo) error;
                                String msg = String.format(ResManager.loadKDString("删单失败：%1$s。", "ExceCostSummaryBillPlugin_18", "fi-cal-formplugin", new Object[0]), operror.getMessage());
                                errorInfo.append(msg);
                            }
                        }
                    }
                }
            }

            //收集非审核状态的单据
            QFilter q = new QFilter("id", "in", ids);
            q.and("billstatus", "!=", "C");
            DataSet adjustInitialState = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "id", new QFilter[]{q}, null);
            for (Row row : adjustInitialState) {
                if (!container.contains(row.getLong("id"))) {
                    container.add(row.getLong("id"));
                }
            }
            return errorInfo.toString();
        }
        return null;
    }

}
