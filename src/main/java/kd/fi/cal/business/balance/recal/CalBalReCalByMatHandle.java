/*
 * Expands the chosen accounts and materials into account/material keys, then hands them with the
 * lots and start period to CalBalRecalHandle.run, which does the rebuild.
 */
package kd.fi.cal.business.balance.recal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Plain stand-in of the balance recalculation of some materials: rebuilds the balance rows of the
 * cost accounts and materials (and lots, when given) from the period on, as CalBalRecalHandle
 * does; the batch size is kept, this plain form does the work in one go.
 */
public class CalBalReCalByMatHandle {
    private final String[] balTBs;
    private final List<Long> costAccountIds;
    private final int period;
    private final Set<Long> matIds;
    /**
     * A null or empty set means all lots.
     */
    private Set<String> lotNums = new HashSet<>();
    private int batch;

    public CalBalReCalByMatHandle(String[] balTBs, List<Long> costAccountIds, int period, Set<Long> matIds) {
        this.balTBs = balTBs;
        this.costAccountIds = costAccountIds;
        this.period = period;
        this.matIds = matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void handle() {
        // This is the cross product of accounts and materials, in the "account_material" form that
        // run matches. Two accounts and three materials give six keys.
        Set<String> keys = new HashSet<>();
        for (Long acct : costAccountIds) {
            for (Long mat : matIds) {
                keys.add(acct + "_" + mat);
            }
        }
        // start is null, so no message or recalculation point is written. period is used as run's
        // yyyymm start period.
        CalBalRecalHandle.run(null, balTBs, new QFilter("costaccount", "in", costAccountIds), keys,
                lotNums == null || lotNums.isEmpty() ? null : lotNums, period);
    }
}
