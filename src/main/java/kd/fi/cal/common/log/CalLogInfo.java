/*
 * Plain holder of one business log entry. CalLogUtils.buildCalAppLog fills it from the caller's
 * values plus the current user and time. CalLogUtils.addLog copies each field to the matching
 * cal_businesslog field and saves it.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/**
 * One entry of the module's business log: which business object, what operation, its description,
 * the org, the user and when.
 */
public class CalLogInfo {
    private String bizObject;
    private String opName;
    private String description;
    /**
     * A boxed Long, so the org may be left null.
     */
    private Long orgId;
    /**
     * buildCalAppLog sets this from the request context's current user.
     */
    private Long userId;
    /**
     * buildCalAppLog stamps the time the entry is built, not the time it is saved.
     */
    private Date opTime;

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
