/*
 * A mutable bean with only the implicit no-argument constructor: it is built empty and filled
 * through its setters, so unset ids read 0 and both flags read false.
 */
package kd.fi.cal.common.model;

/**
 * What a settle or unsettle of one cost account needs; it travels to SettleAccountTask as JSON
 * (job parameter "param").
 */
public class SimpleSettleAccountParam {
    /**
     * Primitive long ids cannot be null; an id left unset cannot be told apart from an explicit 0.
     */
    private long costAccountId;
    private String costAccountName;
    private long periodId;
    private long querySchemeId;
    /**
     * Two independent flags; nothing here ties one to the other or to the account and period.
     */
    private boolean updateSaveBill;
    private boolean updateSubmitBill;

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getQuerySchemeId() {
        return querySchemeId;
    }

    public void setQuerySchemeId(long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public boolean isUpdateSaveBill() {
        return updateSaveBill;
    }

    public void setUpdateSaveBill(boolean updateSaveBill) {
        this.updateSaveBill = updateSaveBill;
    }

    public boolean isUpdateSubmitBill() {
        return updateSubmitBill;
    }

    public void setUpdateSubmitBill(boolean updateSubmitBill) {
        this.updateSubmitBill = updateSubmitBill;
    }
}
