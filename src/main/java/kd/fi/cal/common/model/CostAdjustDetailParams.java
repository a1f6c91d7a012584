/*
 * Holds one adjustment entry produced by the fee share: the bill it goes to, the cost record entry
 * it adjusts and the amount.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * One entry of a cost adjustment bill built by the fee share: the bill, the cost record entry it
 * adjusts and the amount.
 */
public class CostAdjustDetailParams {
    private Long billId;
    private Long costRecordEntryId;
    /**
     * Zero until set, so an entry with no amount adds nothing.
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getCostRecordEntryId() {
        return costRecordEntryId;
    }

    public void setCostRecordEntryId(Long costRecordEntryId) {
        this.costRecordEntryId = costRecordEntryId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }
}
