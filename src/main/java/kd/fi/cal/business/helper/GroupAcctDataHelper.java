package kd.fi.cal.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group accounting: a group cost account gathers the accounts of its member orgs (its
 * groupentry rows: org).
 */
public class GroupAcctDataHelper {

    /**
     * The member (leaf) orgs of the group cost account.
     */
    public static Set<Long> getGroupOrgLeafList(long costAccountId) {
        Set<Long> orgs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "groupentry.org",
                new QFilter("id", "=", costAccountId).toArray())) {
            if (row.getLong("groupentry.org") != 0L) {
                orgs.add(row.getLong("groupentry.org"));
            }
        }
        return orgs;
    }
}
