/*
 * Provides a static hook, taking cost account, period id and period number, that returns at once
 * without touching any data.
 */
package kd.fi.cal.business.balance.parquet;

/**
 * Plain stand-in of the step that readies a cost account's balance data files of a period
 * before its settle. Here the balances live in the store itself, not in data files, so there is
 * nothing to ready.
 */
public class BalDataCloseAccountHandler {

    public static void beforeCloseAccount(long costAccountId, long periodId, int periodNum) {
    }
}
