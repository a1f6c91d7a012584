/*
 * A mutable bean for one detail row: the identifying fields (ids, bill number, bill type number,
 * gather id, material, cost account) are boxed and stay null until set, while the flag starts
 * false and every amount starts at zero. Each field has a plain getter and setter and nothing is
 * derived, so what is read back is exactly what was last stored.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * One detail cost record row behind a summary row of the in-cost calculation, kept as JSON in the
 * task's cache: its ids, bill, quantity and the costs the spreading keeps or rewrites.
 */
public class InputCalDetailRowInfo {
    private Long id;
    /**
     * Held as text, unlike the numeric bizEntryId beside it; the two are separate fields and
     * nothing here keeps them in step.
     */
    private String entryID;
    private Long bizEntryId;
    private String billNo;
    private String billTypeNum;
    private String gatherID;
    private Long material;
    private Long costAccountId;
    /**
     * Boxed with a FALSE start, so an unset flag reads false rather than null; its getter is named
     * isVoucher but returns the wrapper type.
     */
    private Boolean voucher = Boolean.FALSE;
    /**
     * The amounts start at zero so sums over rows need no null check, but each setter stores what
     * it is given, null included.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;
    private BigDecimal oldActualCost = BigDecimal.ZERO;
    private BigDecimal fee = BigDecimal.ZERO;
    private BigDecimal unitProcessCost = BigDecimal.ZERO;
    private BigDecimal processCost = BigDecimal.ZERO;
    private BigDecimal manufactureCost = BigDecimal.ZERO;
    /**
     * Like the other amounts it is read back unchanged: no setter rounds or scales the value.
     */
    private BigDecimal resource = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public Long getBizEntryId() {
        return bizEntryId;
    }

    public void setBizEntryId(Long bizEntryId) {
        this.bizEntryId = bizEntryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillTypeNum() {
        return billTypeNum;
    }

    public void setBillTypeNum(String billTypeNum) {
        this.billTypeNum = billTypeNum;
    }

    public String getGatherID() {
        return gatherID;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(Boolean voucher) {
        this.voucher = voucher;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getOldActualCost() {
        return oldActualCost;
    }

    public void setOldActualCost(BigDecimal oldActualCost) {
        this.oldActualCost = oldActualCost;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public BigDecimal getUnitProcessCost() {
        return unitProcessCost;
    }

    public void setUnitProcessCost(BigDecimal unitProcessCost) {
        this.unitProcessCost = unitProcessCost;
    }

    public BigDecimal getProcessCost() {
        return processCost;
    }

    public void setProcessCost(BigDecimal processCost) {
        this.processCost = processCost;
    }

    public BigDecimal getManufactureCost() {
        return manufactureCost;
    }

    public void setManufactureCost(BigDecimal manufactureCost) {
        this.manufactureCost = manufactureCost;
    }

    public BigDecimal getResource() {
        return resource;
    }

    public void setResource(BigDecimal resource) {
        this.resource = resource;
    }
}
