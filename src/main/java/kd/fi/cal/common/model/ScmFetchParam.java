/*
 * A mutable parameter bean whose three fields stay null until they are set.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.List;

/**
 * What to fetch of the inventory side's opening balances: the storage orgs, the owners and the
 * date the balances are taken before.
 */
public class ScmFetchParam {
    private Date enddate;
    private List<Long> storageOrgIds;
    /**
     * Stored and returned as the same array that was passed in, so a later change by the caller is
     * seen here too.
     */
    private Long[] owners;

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public List<Long> getStorageOrgIds() {
        return storageOrgIds;
    }

    public void setStorageOrgIds(List<Long> storageOrgIds) {
        this.storageOrgIds = storageOrgIds;
    }

    public Long[] getOwners() {
        return owners;
    }

    public void setOwners(Long[] owners) {
        this.owners = owners;
    }
}
