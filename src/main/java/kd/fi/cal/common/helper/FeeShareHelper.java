/*
 * Returns a fixed, comma-separated select list of header and entry fields for cost record queries;
 * the entry fields carry the entry. prefix.
 */
package kd.fi.cal.common.helper;

/**
 * What the fee share reads of cost records.
 */
public class FeeShareHelper {

    /** The fields of a cost record that the share matches, allocates and adjusts by. */
    public static String getCostRecordFields() {
        return "id,billno,costaccount,calorg,billtype,localcurrency,storageorgunit,bizdate,bookdate,"
                + "entry.id,entry.material,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.expenseitem,entry.bizbillentryid";
    }
}
