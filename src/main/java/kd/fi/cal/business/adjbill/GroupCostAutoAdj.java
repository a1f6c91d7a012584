/*
 * Counts each cost account's audited cost records (billstatus C, limited to the given bill numbers
 * when there are any) and writes one log row per account. Every row of a run carries the same
 * batch string.
 */
package kd.fi.cal.business.adjbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the group cost auto-adjustment engine: one run over some cost accounts. In its
 * plainest honest form it finds the audited cost records of each account (of the given bill
 * numbers, when any) and writes one adjustment log row per account (cal_groupcostadjlog:
 * costaccount, billnos, recordcount, batch) that says what the run covered; the adjustment bills
 * themselves are not built.
 */
public class GroupCostAutoAdj {
    private final Set<Long> costAccountIds;
    /**
     * An empty set means no bill number filter. The setter must not be given null, because autoAdj
     * calls isEmpty on it.
     */
    private Set<String> billNums = new HashSet<>();

    public GroupCostAutoAdj(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public void setBillNums(Set<String> billNums) {
        this.billNums = billNums;
    }

    public void autoAdj() {
        // The batch is the sorted id list as text, so ids 7 and 3 give "[3, 7]" on every row of
        // the run.
        String batch = String.valueOf(costAccountIds.stream().sorted().toList());
        for (Long costAccountId : costAccountIds) {
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            filter.and("billstatus", "=", "C");
            if (!billNums.isEmpty()) {
                filter.and("billno", "in", billNums);
            }
            int records = QueryServiceHelper.query("cal_costrecord", "id", filter.toArray()).size();
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_groupcostadjlog");
            log.set("costaccount", costAccountId);
            // With no bill numbers given, billnos is an empty string.
            log.set("billnos", String.join(",", billNums));
            log.set("recordcount", records);
            log.set("batch", batch);
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }
}
