/*
 * Describes one owner's account close. The same object is built in the form and sent as JSON for
 * CloseAccountTask. Annotations on the getters fix the JSON form: the owner row is left out, dates
 * become "yyyy-MM-dd" and the check-status key is pinned. The ids are primitive longs with null
 * mapped to 0, so they always appear as numbers.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The close of one owner. As a job parameter it is JSON with the keys CloseAccountTask reads back:
 * ownerid, querySchemeId, closeDate and lastCloseDate ("yyyy-MM-dd"), updateSaveBill,
 * updateSubmitBill, isCheckStatus and checkItems (purpose -> check item id -> level); the owner
 * row itself is not sent.
 */
public class CloseAccountParam {
    /**
     * A primitive long, so a missing owner reads 0.
     */
    private long ownerId;
    /**
     * Used only in-process; its getter is excluded from JSON.
     */
    private DynamicObject owner;
    private long querySchemeId;
    private Date closeDate;
    private Date lastCloseDate;
    /**
     * Both update flags default to false and the status check to true, so a default-built param
     * checks status and updates no bills.
     */
    private Boolean updateSaveBill = Boolean.FALSE;
    private Boolean updateSubmitBill = Boolean.FALSE;
    private Boolean isCheckStatus = Boolean.TRUE;
    /**
     * Starts as an empty map, so readers need no null check unless setCheckItems(null) is called.
     */
    private Map<String, Map<Long, String>> checkItems = new HashMap<>();

    /**
     * The getter name fixes the JSON key as "ownerid".
     */
    public long getOwnerid() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        // A null owner id is stored as 0.
        this.ownerId = ownerId == null ? 0L : ownerId;
    }

    @JSONField(serialize = false)
    public DynamicObject getOwner() {
        return owner;
    }

    public void setOwner(DynamicObject owner) {
        this.owner = owner;
    }

    public long getQuerySchemeId() {
        return querySchemeId;
    }

    /** No scheme is 0, so the key is always sent. */
    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId == null ? 0L : querySchemeId;
    }

    /**
     * The date is written with day precision only, so any time part is lost in the JSON.
     */
    @JSONField(format = "yyyy-MM-dd")
    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    @JSONField(format = "yyyy-MM-dd")
    public Date getLastCloseDate() {
        return lastCloseDate;
    }

    public void setLastCloseDate(Date lastCloseDate) {
        this.lastCloseDate = lastCloseDate;
    }

    public Boolean getUpdateSaveBill() {
        return updateSaveBill;
    }

    public void setUpdateSaveBill(Boolean updateSaveBill) {
        this.updateSaveBill = updateSaveBill;
    }

    public Boolean getUpdateSubmitBill() {
        return updateSubmitBill;
    }

    public void setUpdateSubmitBill(Boolean updateSubmitBill) {
        this.updateSubmitBill = updateSubmitBill;
    }

    /**
     * The annotation pins the JSON key to "isCheckStatus".
     */
    @JSONField(name = "isCheckStatus")
    public Boolean getIsCheckStatus() {
        return isCheckStatus;
    }

    public void setIsCheckStatus(Boolean isCheckStatus) {
        this.isCheckStatus = isCheckStatus;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }
}
