/*
 * Collects the union of cost types over all bills; a bill that yields none is recorded in the
 * caller's errMap, and the remaining bills still go on.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

public class CostTypeHelper {

    /**
     * The cost types in effect for the bills at their book date: for each row's storage org, else
     * the bill's accounting org. A bill with none gets an error under its bizbillid.
     *
     * @param fields the bills' fields: audit date, cost account, accounting org, storage org,
     *            costing method, book date
     */
    public static Set<Long> getCostTypeByOrgAndBookDate(DynamicObject[] bills, String[] fields, Map<Long, SynBillErrInfo> errMap,
            int type) {
        // LinkedHashSet keeps the order in which types were first found, bill by bill.
        Set<Long> costTypes = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            long costAccountId = bill.getLong(fields[1]);
            long calOrgId = bill.getLong(fields[2]);
            Date bookdate = bill.getDate(fields[5]);
            // A null book date uses the current time; either way the end of that day is used, so
            // the whole day is covered.
            Date date = DateUtils.getDayEndTime(bookdate == null ? new Date() : bookdate);
            Set<Long> found = new LinkedHashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                Long costType = StandardCostHelper.costTypeAt(costAccountId, row.getLong(fields[3]), date);
                // A row whose storage org has no type falls back to the accounting org.
                costType = costType != null ? costType : StandardCostHelper.costTypeAt(costAccountId, calOrgId, date);
                if (costType != null) {
                    found.add(costType);
                }
            }
            // This is reached when the bill has no rows or when every row failed both lookups; in
            // the second case it only repeats the accounting-org lookup.
            if (found.isEmpty()) {
                Long costType = StandardCostHelper.costTypeAt(costAccountId, calOrgId, date);
                if (costType != null) {
                    found.add(costType);
                }
            }
            if (found.isEmpty()) {
                // An existing entry for the same bizbillid is replaced.
                errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("成本账簿在记账日期没有生效的成本类型。"));
            }
            costTypes.addAll(found);
        }
        return costTypes;
    }
}
