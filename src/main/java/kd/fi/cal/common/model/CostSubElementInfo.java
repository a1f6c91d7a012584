/*
 * A plain mutable bean: the entered unit cost and cost come in through the five-argument
 * constructor or the setters, while the running total and the remaining difference start at zero
 * and change only through their setters.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * One cost sub-element of a summary row: its unit cost and cost as entered, and, while the costs
 * are spread onto detail rows, the total spread so far and the difference left to place.
 */
public class CostSubElementInfo {
    private long id;
    private String number;
    private BigDecimal unitActualCost = BigDecimal.ZERO;
    private BigDecimal actualCost = BigDecimal.ZERO;
    private String type;
    /**
     * Starts at zero and neither constructor sets it, so a caller that adds into it row by row
     * needs no null check on the first row.
     */
    private BigDecimal totalActualCost = BigDecimal.ZERO;
    /**
     * Also zero from the start; like every amount here it holds whatever a setter passes, null
     * included.
     */
    private BigDecimal diffAmt = BigDecimal.ZERO;

    /**
     * Leaves number and type null and every amount at zero.
     */
    public CostSubElementInfo() {
    }

    /**
     * Sets the entered figures only; the running total and the difference keep their zero start.
     */
    public CostSubElementInfo(long id, String number, BigDecimal unitActualCost, BigDecimal actualCost, String type) {
        this.id = id;
        this.number = number;
        this.unitActualCost = unitActualCost;
        this.actualCost = actualCost;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getUnitActualCost() {
        return unitActualCost;
    }

    public void setUnitActualCost(BigDecimal unitActualCost) {
        this.unitActualCost = unitActualCost;
    }

    public BigDecimal getActualCost() {
        return actualCost;
    }

    public void setActualCost(BigDecimal actualCost) {
        this.actualCost = actualCost;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getTotalActualCost() {
        return totalActualCost;
    }

    public void setTotalActualCost(BigDecimal totalActualCost) {
        this.totalActualCost = totalActualCost;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }
}
