/*
 * Supplies a clause that excludes group cost accounts from queries over bills that carry a cost
 * account.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

/**
 * Group cost accounts (account cost type B and D, the books of the group cost models C and L)
 * keep their own records; bill-level work on ordinary books leaves them out.
 */
public class CalGroupAccountHelper {
    private static final String[] GROUP_ACCOUNT_COST_TYPES = {"B", "D"};

    /** Adds to a filter of cost records (or other bills with a costaccount) "not a group account". */
    public QFilter addNotGroupAcctFilter4Bill(QFilter filter) {
        // The clause is and-ed onto the given filter itself, and that same filter object is
        // returned.
        filter.and(new QFilter("costaccount.accountcosttype", "not in", Arrays.asList(GROUP_ACCOUNT_COST_TYPES)));
        return filter;
    }
}
