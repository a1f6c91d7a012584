/*
 * Runs group cost automatic adjustment as a scheduled task. Accounts are selected from
 * cal_bd_costaccount rows with status C that are enabled, optionally narrowed by account numbers
 * and by the cost accounts of cal_costrecord bills with the given numbers. Accounts named in
 * alone_acct_nums are adjusted together in one GroupCostAutoAdj run. The rest are split into runs
 * of batch_acct_size, default 10, and each run gets the same bill number set. Failures are logged
 * and dropped unless throw_exp is "true".
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.adjbill.GroupCostAutoAdj;

/**
 * 集团成本自动调整
 */
public class CalGroupCostAutoAdjTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalGroupCostAutoAdjTask.class);


    /**
     * Comma-separated account numbers; when empty, no number filter is added.
     */
    private static final String RANGE_ACCT_NUMS_PARAM = "range_acct_nums";

    /**
     * Comma-separated account numbers handled in their own single run before the batches; numbers
     * outside the selected accounts are ignored.
     */
    private static final String ALONE_ACCT_NUMS_PARAM = "alone_acct_nums";

    /**
     * Parsed with Integer.parseInt; when absent the batch size is 10.
     */
    private static final String BATCH_ACCT_SIZE_PARAM = "batch_acct_size";

    /**
     * Comma-separated bill numbers; they narrow the accounts and are passed to every adjustment
     * run.
     */
    private static final String RANGE_BILL_NUMS_PARAM = "range_bill_nums";

    /**
     * Only the exact string "true" rethrows the caught error; any other value or absence swallows
     * it after logging.
     */
    private static final String THROW_EXP_PARAM = "throw_exp";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {

        try {
            logger.info("CalGroupCostAutoAdjTask.start==>{}", arg);
            this.doExecute(arg);
            logger.info("CalGroupCostAutoAdjTask.end==>{}", arg);
        } catch (Throwable e) {

            logger.info("CalGroupCostAutoAdjTask.execute==>{}", e);
            String throwExp = (String) arg.get(THROW_EXP_PARAM);
            if ("true".equals(throwExp)) {

                throw e;
            }
        }
    }

    private void doExecute(Map<String, Object> arg) {

        String rangeBillNumStr = (String) arg.get(RANGE_BILL_NUMS_PARAM);
        rangeBillNumStr = StringUtils.isEmpty(rangeBillNumStr) ? "" : rangeBillNumStr;
        Set<String> billNums = new HashSet<>(16);
        // Splitting an empty string yields one empty element, which the next line removes, so a
        // missing parameter gives an empty set and no bill filter.
        Collections.addAll(billNums, rangeBillNumStr.split(","));
        billNums.remove("");

        String rangeAcctNumStr = (String) arg.get(RANGE_ACCT_NUMS_PARAM);
        String aloneAcctNumsStr = (String) arg.get(ALONE_ACCT_NUMS_PARAM);
        String batchAcctSizeStr = (String) arg.get(BATCH_ACCT_SIZE_PARAM);
        // A non-numeric value throws NumberFormatException, which execute catches like any other
        // failure.
        int batchAcctSize = batchAcctSizeStr == null ? 10 : Integer.parseInt(batchAcctSizeStr);

        aloneAcctNumsStr = aloneAcctNumsStr == null ? "" : aloneAcctNumsStr;
        String[] aloneAcctNums = aloneAcctNumsStr.split(",");

        // Keyed by account number, so an alone number can be mapped to its id; if a number
        // repeats, the last row read wins.
        Map<String, Long> acctNumIdMap = this.getAcctIdByAcctNum(rangeAcctNumStr, billNums);

        Set<Long> aloneAcctIds = new HashSet<>(16);
        for (String acctNum : aloneAcctNums) {

            Long acctId = acctNumIdMap.get(acctNum);
            if (acctId != null) {
                aloneAcctIds.add(acctId);
            }
        }

        // Subtracting the alone ids ensures no account is adjusted in both the alone run and a
        // batch.
        Set<Long> otherAcctIds = new HashSet<>(acctNumIdMap.values());
        otherAcctIds.removeAll(aloneAcctIds);

        logger.info("CalGroupCostAutoAdjTask.doExecute-aloneAcctIds==>{}", aloneAcctIds);
        if (aloneAcctIds.size() > 0) {


            GroupCostAutoAdj aloneGroupCostAutoAdj = new GroupCostAutoAdj(aloneAcctIds);
            aloneGroupCostAutoAdj.setBillNums(billNums);
            aloneGroupCostAutoAdj.autoAdj();
        }

        logger.info("CalGroupCostAutoAdjTask.doExecute-otherAcctIds==>{}", otherAcctIds);
        // Lists.partition cuts the list into consecutive chunks, e.g. 25 accounts with size 10
        // give runs of 10, 10 and 5. Because the list comes from a HashSet, which accounts share a
        // batch is not fixed.
        Lists.partition(new ArrayList<>(otherAcctIds), batchAcctSize).forEach(batchAcctIds -> {
            GroupCostAutoAdj otherGroupCostAutoAdj = new GroupCostAutoAdj(new HashSet<>(batchAcctIds));
            otherGroupCostAutoAdj.setBillNums(billNums);
            otherGroupCostAutoAdj.autoAdj();
        });
        logger.info("CalGroupCostAutoAdjTask.doExecute-end");
    }


    private Map<String, Long> getAcctIdByAcctNum(String rangeAcctNumStr, Set<String> billNums) {

        QFilter numberF = null;
        if (StringUtils.isNotEmpty(rangeAcctNumStr)) {

            numberF = new QFilter("number", "in", rangeAcctNumStr.split(","));
        }

        Map<String, Long> acctNumIdMap = new HashMap<>(16);
        QFilter acctF = new QFilter("status", QCP.equals, "C");
        acctF.and("enable", QCP.equals, Boolean.TRUE);
        acctF.and(numberF);

        QFilter idF = null;
        // The bill filter is applied only when bill numbers were given, and it limits accounts to
        // those referenced by matching cost records.
        if (billNums.size() > 0) {
            Set<Long> acctIds = this.getAcctIdByBillNums(billNums);
            idF = new QFilter("id", QCP.in, acctIds);
        }
        acctF.and(idF);

        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,number", acctF.toArray(), null)) {
            for (Row row : acctDs) {

                Long id = row.getLong("id");
                String number = row.getString("number");

                acctNumIdMap.put(number, id);
            }
        }
        return acctNumIdMap;
    }

    private Set<Long> getAcctIdByBillNums(Set<String> billNums) {

        Set<Long> acctIds = new HashSet<>(16);
        // Each matching cost record contributes its costaccount id; repeats collapse in the set.
        QFilter billNumF = new QFilter("billno", QCP.in, billNums);
        try (DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "costaccount", billNumF.toArray(), null)) {
            for (Row row : costRecDs) {

                Long costAcctId = row.getLong("costaccount");
                acctIds.add(costAcctId);
            }
        }
        return acctIds;
    }

}
