/*
 * A plain mutable holder with no logic. Each field has a getter and a setter that read and store
 * it as is, so sets are shared with the caller rather than copied, and nothing checks that
 * required values are present. Unset object fields stay null, while the int fields periodYear,
 * periodNumber and amtPrecision start at 0, so a reader cannot tell an unset int from a real zero.
 */
package kd.fi.cal.formplugin.summary.service;

import java.util.Set;

/**
 * The conditions of a period-end balance exception query made without the form (ids of the org,
 * account, period, currency and user; the dimension id sets; the sum type, exception types,
 * business and bill type of the bills; which export state to read).
 */
public class ExceCostQueryFilterParam {
    /**
     * The org, account, period, currency and user ids are boxed Longs and stay null until set. A
     * reader must check them before unboxing, or unboxing throws.
     */
    private Long calOrgId;
    private Long costAccountId;
    private Long periodId;
    /**
     * periodYear and periodNumber sit beside periodId, and nothing here keeps the two in step.
     */
    private int periodYear;
    private int periodNumber;
    private Long currencyId;
    private Long userId;
    /**
     * amtPrecision is only held as a number; no value in this class is rounded with it.
     */
    private int amtPrecision;
    /**
     * The id sets are stored by reference. A null set and an empty set are different states, and
     * this class does not merge them.
     */
    private Set<Long> storageOrgUnitIds;
    private Set<Long> warehouseIds;
    private Set<Long> locationIds;
    /**
     * lot is a single text value, unlike the other dimensions, which are id sets.
     */
    private String lot;
    private Set<Long> projectIds;
    private Set<Long> configuredCodeIds;
    private Set<Long> calRangeIds;
    private Set<Long> materialIds;
    /**
     * sumType, quantityFilter and amountFilter are free text, and no allowed values are checked
     * here.
     */
    private String sumType;
    private String quantityFilter;
    private String amountFilter;
    /**
     * exptypes holds text codes, not ids, and the set is kept exactly as the caller passes it.
     */
    private Set<String> exptypes;
    private String bizType;
    private String billType;
    /**
     * isExportBill is a String rather than a boolean, so any text, null included, can be stored.
     */
    private String isExportBill;

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Set<Long> getStorageOrgUnitIds() {
        return storageOrgUnitIds;
    }

    public void setStorageOrgUnitIds(Set<Long> storageOrgUnitIds) {
        this.storageOrgUnitIds = storageOrgUnitIds;
    }

    public Set<Long> getWarehouseIds() {
        return warehouseIds;
    }

    public void setWarehouseIds(Set<Long> warehouseIds) {
        this.warehouseIds = warehouseIds;
    }

    public Set<Long> getLocationIds() {
        return locationIds;
    }

    public void setLocationIds(Set<Long> locationIds) {
        this.locationIds = locationIds;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Set<Long> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(Set<Long> projectIds) {
        this.projectIds = projectIds;
    }

    public Set<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(Set<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public Set<Long> getCalRangeIds() {
        return calRangeIds;
    }

    public void setCalRangeIds(Set<Long> calRangeIds) {
        this.calRangeIds = calRangeIds;
    }

    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getQuantityFilter() {
        return quantityFilter;
    }

    public void setQuantityFilter(String quantityFilter) {
        this.quantityFilter = quantityFilter;
    }

    public String getAmountFilter() {
        return amountFilter;
    }

    public void setAmountFilter(String amountFilter) {
        this.amountFilter = amountFilter;
    }

    public Set<String> getExptypes() {
        return exptypes;
    }

    public void setExptypes(Set<String> exptypes) {
        this.exptypes = exptypes;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getIsExportBill() {
        return isExportBill;
    }

    public void setIsExportBill(String isExportBill) {
        this.isExportBill = isExportBill;
    }
}
