/*
 * Tests the toolbar actions of the account group record list against a store that OutFixture
 * seeds. Helpers write group bill records and read the account records back sorted by cal bill id,
 * so each assertion compares bill ids in order. The first test runs rebuild, refresh by record and
 * refresh by time on one open list, so each step builds on the records the step before it left.
 * The second runs both upgrade buttons and checks that each one ended as a completed background
 * task.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccountGroupRecordListTest extends OutFixture {

    private static ListView openList() {
        return openList("cal_account_grouprecord");
    }

    /**
     * Saves one cal_groupbillrecord with one entry row per cal bill id given. Every row gets
     * bizbillid id * 10, so group 11 puts 110 on each of its rows.
     */
    private static void groupBillRecord(long id, long... calBills) {
        DynamicObject g = obj("cal_groupbillrecord", id);
        for (long bill : calBills) {
            DynamicObject row = g.getDynamicObjectCollection("entryentity").addNew();
            row.set("billid", bill);
            row.set("bizbillid", id * 10);
        }
        SaveServiceHelper.save(new DynamicObject[] {g});
    }

    private static List<DynamicObject> accountRecords() {
        // Sorting by the entry's calbillid keeps the bill id lists in the assertions in a fixed
        // order.
        return Store.query("cal_account_grouprecord", "bizgrouprecordid,entryentity.calbillid", null, "entryentity.calbillid", -1);
    }

    @Test
    void rebuildAndRefreshAfterTheConfirm() {
        groupBillRecord(11L, 1L, 2L);
        // An account record with no entry rows, so the test can tell whether the rebuild replaced
        // what was there.
        save("cal_account_grouprecord", 90L, "bizgrouprecordid", 99L);
        ListView v = openList();

        Host.itemClick(v, "bat_rebuild");
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        // After Cancel the store is unchanged and record 90 is still the only row.
        assertEquals(1, accountRecords().size());
        Host.itemClick(v, "bat_rebuild");
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // After Yes, only bills 1 and 2 of group 11 are left; the empty record 90 is gone, so the
        // rebuild replaced the records and did not add to them.
        assertEquals(List.of(1L, 2L), accountRecords().stream().map(r -> r.getLong("entryentity.calbillid")).toList());
        assertTrue(v.getNotifications().contains("success: 重建成功。"));

        // The refresh by record adds the group made since and runs with no confirm.
        groupBillRecord(12L, 3L);
        Host.itemClick(v, "bar_diffupdatebyrecord");
        assertEquals(List.of(1L, 2L, 3L), accountRecords().stream().map(r -> r.getLong("entryentity.calbillid")).toList());

        // The refresh by time adds only the groups with a bill booked since the newest record was made.
        for (long id : new long[] {13L, 14L}) {
            // Group 13 books bill 4 (13 - 9) tomorrow and group 14 books bill 5 at time zero. Only
            // group 13 is newer than the newest record, so the list gains 4 and not 5.
            saveWith(obj("cal_groupbillrecord", id), "entryentity", "billid", id - 9, "bookdate",
                    new java.util.Date(id == 13L ? System.currentTimeMillis() + 86400000L : 0L));
        }
        Host.itemClick(v, "bar_diffupdate");
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals(List.of(1L, 2L, 3L, 4L), accountRecords().stream().map(r -> r.getLong("entryentity.calbillid")).toList());
    }

    @Test
    void upgradesRunAsBackgroundTasks() {
        groupBillRecord(11L, 1L);
        // A cost record of sale out bill SO1 in group G7; the business upgrade must carry its
        // groupno and billno into cal_bizgrouprecord.
        saveWith(obj("cal_costrecord_subentity", 21L, "groupno", "G7", "costaccount", 201L,
                "bizentityobject", "im_saloutbill", "bizbillid", 3L, "billno", "SO1"), "entry", "material", 301L);
        ListView v = openList();

        Host.itemClick(v, "bar_update");
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // bar_update rebuilds from group 11 alone, which gives one account record.
        assertEquals(1, accountRecords().size());
        Host.itemClick(v, "bar_updatebiz");
        Host.answerConfirm(v, MessageBoxResult.Yes);
        List<DynamicObject> biz = Store.query("cal_bizgrouprecord", "groupno,entryentity.billno", null, null, -1);
        assertEquals(1, biz.size());
        assertEquals("G7", biz.get(0).getString("groupno"));
        assertEquals("SO1", biz.get(0).getString("entryentity.billno"));
        // One completed sch_task row for each upgrade button pressed, so two in all.
        assertEquals(2, Store.query("sch_task", "status", null, null, -1).stream()
                .filter(t -> "COMPLETED".equals(t.getString("status"))).count());
    }
}
