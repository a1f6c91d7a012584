/*
 * Carries one summary row of the in-cost calculation as a JSON-friendly bean. It holds the row's
 * gather key and base quantity, the unit cost and cost for actual, material and process, and the
 * list of sub-element details. The amounts start at zero, so a row whose JSON omits one still
 * reads zero rather than null.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * The costs of one summary row of the in-cost calculation (its gather key, quantity, unit costs and
 * costs, and its sub-elements), handed from the form to CalculateInCostTask as JSON.
 */
public class CalculateInParams {
    /**
     * Identifies the summary row these costs belong to.
     */
    private String gatherID;
    /**
     * Zero until set, like every amount below.
     */
    private BigDecimal baseqty = BigDecimal.ZERO;
    private BigDecimal unitActualCost = BigDecimal.ZERO;
    private BigDecimal actualCost = BigDecimal.ZERO;
    private BigDecimal unitMaterialCost = BigDecimal.ZERO;
    private BigDecimal materialCost = BigDecimal.ZERO;
    private BigDecimal unitProcessCost = BigDecimal.ZERO;
    private BigDecimal processCost = BigDecimal.ZERO;
    /**
     * Stays null until set; unlike the amounts it has no empty default.
     */
    private List<CostSubElementInfo> subElementInfoList;

    public String getGatherID() {
        return gatherID;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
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

    public BigDecimal getUnitMaterialCost() {
        return unitMaterialCost;
    }

    public void setUnitMaterialCost(BigDecimal unitMaterialCost) {
        this.unitMaterialCost = unitMaterialCost;
    }

    public BigDecimal getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(BigDecimal materialCost) {
        this.materialCost = materialCost;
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

    public List<CostSubElementInfo> getSubElementInfoList() {
        return subElementInfoList;
    }

    public void setSubElementInfoList(List<CostSubElementInfo> subElementInfoList) {
        this.subElementInfoList = subElementInfoList;
    }
}
