/*
 * Builds one field list for cal_bal and runs a single DataSet query with the given filters, with
 * no sort order.
 */
package kd.fi.cal.business.balance;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the balances of the new model (cal_bal) as detail rows. The stand-in store keeps every
 * balance row as it is, so there is nothing packed to unfold: the rows are the stored ones.
 */
public class BalanceUncompressHelper {

    /**
     * The balance rows of the filters with all their own fields (with withCostElement, also the
     * cost element and sub-element) and the other fields asked for (dotted paths, selectable
     * under their full name).
     */
    public static DataSet getBalancDataSetDetail(boolean withIn, boolean withOut, boolean withCostElement,
            java.util.Set<String> otherFields, List<QFilter> filters) {
        // These fixed fields are always selected. Only withCostElement and otherFields add to the
        // list.
        StringBuilder fields = new StringBuilder("id,calorg,costaccount,storageorgunit,ownertype,owner,material,assist,"
                + "lot,warehouse,location,invtype,invstatus,project,configuredcode,tracknumber,baseunit,profitcenter,"
                + "currency,period,endperiod,baseqty_bal,actualcost_bal");
        if (withCostElement) {
            fields.append(",costelement,costsubelement");
        }
        // Extra fields are appended after the fixed ones in the set's iteration order. No name is
        // checked or deduplicated.
        for (String f : otherFields) {
            fields.append(',').append(f);
        }
        return QueryServiceHelper.queryDataSet(BalanceUncompressHelper.class.getName(), "cal_bal", fields.toString(),
                filters.toArray(new QFilter[0]), null);
    }
}
