/*
 * Maps a page type letter to a fresh page helper, and any letter not handled falls back to the
 * common helper.
 */
package kd.fi.cal.formplugin.bill.costrecord;

/**
 * Makes the helper of a cost record list page from the page's pagetype: A purchase voucher, B
 * purchase estimate voucher, C purchase discharge voucher, D sales issue voucher, E sales cost
 * carry-over voucher, F fee voucher, G other voucher; no or another type: the common list.
 */
public class CostRecordPageFactory {

    /**
     * A new helper per call (helpers keep the page's book date filter); never null.
     */
    public static ICostRecordPageHelper getPageHelper(String pageType) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (pageType == null) {
            return new CommonCostRecordPageHelper();
        }
        // Matching is exact and case-sensitive, so "a" also gets the common helper.
        switch (pageType) {
            case "A":
                return new PurCostRecordPageHelper();
            case "B":
                return new PurTempCostRecordPageHelper();
            case "C":
                return new PurDischargeCostRecordPageHelper();
            case "D":
                return new SaleIssueCostRecordPageHelper();
            case "E":
                return new SaleCarryOverCostRecordPageHelper();
            case "F":
                return new FeeCostRecordPageHelper();
            case "G":
                return new OtherCostRecordPageHelper();
            default:
                return new CommonCostRecordPageHelper();
        }
    }
}
