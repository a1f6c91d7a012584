/*
 * Reads the group cost parameter entries to find which legal cost accounts feed a group cost
 * account, then looks up those accounts' accounting orgs. getGroupOrgLeafList builds on
 * getGroupCostAccountLeafList, so both see the same set of accounts.
 */
package kd.fi.cal.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The group cost parameters (cal_groupcostparam): which legal cost accounts (entry rows,
 * legalcostaccount) feed each group cost account (groupcostaccount).
 */
public class GroupAcctDataHelper {

    /**
     * The legal cost accounts that feed the group cost account; empty when none is set.
     */
    public static Set<Long> getGroupCostAccountLeafList(Long groupCostAccountId) {
        // The set drops a legal account that several parameter rows name more than once.
        Set<Long> leaves = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_groupcostparam", "entryentity.legalcostaccount as legal",
                new QFilter[] {new QFilter("groupcostaccount", "=", groupCostAccountId)})) {
            // Rows whose legal value reads as 0 are skipped, so no zero id reaches the set.
            if (row.getLong("legal") != 0L) {
                leaves.add(row.getLong("legal"));
            }
        }
        return leaves;
    }

    /**
     * The accounting orgs of the legal cost accounts that feed the group cost account.
     */
    public static Set<Long> getGroupOrgLeafList(long groupCostAccountId) {
        Set<Long> orgs = new HashSet<>(16);
        Set<Long> leaves = getGroupCostAccountLeafList(groupCostAccountId);
        // Several accounts of one org yield that org only once, since the result is a set.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg", new QFilter("id", "in", leaves).toArray())) {
            orgs.add(row.getLong("calorg"));
        }
        return orgs;
    }
}
