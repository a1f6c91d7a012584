/*
 * Holds the choices of one group cost sync for GroupAcctGenDispatcher, which copies each field
 * into the sync logs it writes. The set fields start empty rather than null, so a caller can add
 * to them through the getters. The setters store the given set itself, so later changes to it show
 * in the context, and a null set replaces the empty one.
 */
package kd.fi.cal.business.groupacct;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * What a group cost sync covers: the group cost account, the legal (main) accounts feeding it,
 * the date range, the bill entities (with the business objects of cost records and the create
 * types of adjustment bills) and, when given, the bill numbers.
 */
public class GroupAcctGenContext {
    /**
     * Bill numbers the sync is limited to; the dispatcher writes them sorted and comma-joined, and
     * an empty set becomes an empty string.
     */
    private Set<String> billNos = new HashSet<>();
    private Long groupAcctId;
    private Date starDate;
    private Date endDate;
    /**
     * The legal accounts; the dispatcher writes one log for each, so an empty set queues no log.
     */
    private Set<Long> mainAcctIds = new HashSet<>();
    private Set<String> billEntities = new HashSet<>();
    private Set<String> bizObjEntities = new HashSet<>();
    private Set<String> createTypes = new HashSet<>();

    public Set<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Set<String> billNos) {
        this.billNos = billNos;
    }

    public Long getGroupAcctId() {
        return groupAcctId;
    }

    public void setGroupAcctId(Long groupAcctId) {
        this.groupAcctId = groupAcctId;
    }

    public Date getStarDate() {
        return starDate;
    }

    public void setStarDate(Date starDate) {
        this.starDate = starDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getMainAcctIds() {
        return mainAcctIds;
    }

    public void setMainAcctIds(Set<Long> mainAcctIds) {
        this.mainAcctIds = mainAcctIds;
    }

    public Set<String> getBillEntities() {
        return billEntities;
    }

    public void setBillEntities(Set<String> billEntities) {
        this.billEntities = billEntities;
    }

    public Set<String> getBizObjEntities() {
        return bizObjEntities;
    }

    public void setBizObjEntities(Set<String> bizObjEntities) {
        this.bizObjEntities = bizObjEntities;
    }

    public Set<String> getCreateTypes() {
        return createTypes;
    }

    public void setCreateTypes(Set<String> createTypes) {
        this.createTypes = createTypes;
    }
}
