/*
 * A mutable bean holding the period, app number, business book and org of one reconciliation
 * request, plus an init flag. Every reference field starts null until its setter is called.
 */
package kd.fi.cal.business.account;

/**
 * What the reconciliation service (fi/frm ReconciliationService.execute) checks before a settle:
 * one book of an app in a period, sent to it as JSON.
 */
public class ReconciliationParam {
    private Long periodId;
    private String appNumber;
    private Long bizBookId;
    private Long orgId;
    /**
     * init is a primitive, so unlike the other fields it is never null and reads false until
     * setInit is called.
     */
    private boolean init;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
