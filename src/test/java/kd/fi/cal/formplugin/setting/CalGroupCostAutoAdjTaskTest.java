/*
 * Tests the scheduled group cost adjustment task, run through the fixture's dispatch with key and
 * value parameters. Each account run writes one cal_groupcostadjlog row, and logs() reads these
 * back in id order as "account batch recordcount" strings. The tests check which accounts run, in
 * what order and batches, and whether a failure marks the sch_task as failed.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

class CalGroupCostAutoAdjTaskTest extends StoreFixture {

    /**
     * Runs the task with alternating parameter names and values and returns the task id, which
     * failureRethrownOnlyWhenAsked loads from sch_task.
     */
    private static String adjust(Object... params) {
        return dispatch(CalGroupCostAutoAdjTask.class.getName(), params);
    }

    private static List<String> logs() {
        List<String> rows = new ArrayList<>();
        // Ordered by id, so list positions follow the order the runs were logged.
        for (DynamicObject log : QueryServiceHelper.query("cal_groupcostadjlog", "costaccount,batch,recordcount", null, "id")) {
            rows.add(log.getLong("costaccount") + " " + log.getString("batch") + " " + log.getInt("recordcount"));
        }
        return rows;
    }

    /** The alone accounts run first, the rest in batches; bill numbers narrow the accounts. */
    @Test
    void adjustsAccountsAloneFirstThenInBatches() {
        // Accounts 21, 22 and 25 qualify. Account 23 is disabled and 24 has status "A", so neither
        // appears in the logs. Account 25 alone owns audited record B1.
        save("cal_bd_costaccount", 21L, "number", "CA21", "status", "C", "enable", true);
        save("cal_bd_costaccount", 22L, "number", "CA22", "status", "C", "enable", true);
        save("cal_bd_costaccount", 23L, "number", "CA23", "status", "C", "enable", false);
        save("cal_bd_costaccount", 24L, "number", "CA24", "status", "A", "enable", true);
        save("cal_bd_costaccount", 25L, "number", "CA25", "status", "C", "enable", true);
        save("cal_costrecord", 31L, "billno", "B1", "costaccount", 25L, "billstatus", "C");

        // CA22 runs alone first. A batch size of 1 then gives 21 and 25 a batch each, sorted
        // before comparing because their order is not fixed. Account 25 counts its one record.
        adjust("alone_acct_nums", "CA22", "batch_acct_size", "1");
        List<String> runs = logs();
        assertEquals("22 [22] 0", runs.get(0));
        assertEquals(List.of("21 [21] 0", "25 [25] 1"), runs.subList(1, 3).stream().sorted().toList());
        assertEquals(3, runs.size());

        // The bill list holds B1, an empty entry and an unknown X9. Together with the account
        // range this leaves only account 25, so exactly one log row is added.
        adjust("range_bill_nums", "B1,,X9", "range_acct_nums", "CA21,CA25");
        assertEquals("25 [25] 1", logs().get(3));
        assertEquals(4, logs().size());
    }

    /** A failure is swallowed unless throw_exp is "true". */
    @Test
    void failureRethrownOnlyWhenAsked() {
        // A batch size that is not a number makes the run fail. The first run swallows the failure
        // and the task completes, while throw_exp "true" marks it failed.
        String quiet = adjust("batch_acct_size", "x");
        String loud = adjust("batch_acct_size", "x", "throw_exp", "true");
        assertEquals("COMPLETED", load("sch_task", quiet).getString("status"));
        assertEquals("FAILED", load("sch_task", loud).getString("status"));
    }
}
