/*
 * Runs BillGroupSettingHandleTask through the job client on the account fixture and checks the
 * group records it leaves. Each test first writes the t_cal_dbparam switches, because they pick
 * the grouping model and whether balances are updated. It then saves calc or source bills, old
 * group records and cost records, dispatches with billnos, startdate or bizentityobjects, and
 * queries the store directly. The last test holds the refresh lock on another thread to show the
 * task stops without grouping.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.impl.Store;
import kd.fi.cal.common.constant.CalDbParamConstant;

class BillGroupSettingHandleTaskTest extends AccountFixture {

    /**
     * Saves an audited cost record of account 401 for the business bill. Its one entry row has ten
     * times the record's id and carries the loaded material, so the material must be saved first.
     * Quantity 5 and cost 50 are what the balance assertions expect.
     */
    private static void costRecord(long id, long bizBillId, long material) {
        saveWith(obj("cal_costrecord", id, "bizbillid", bizBillId, "billstatus", "C", "costaccount", 401L), "entry", "id",
                id * 10, "material", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(material, "bd_material"),
                "baseqty", new java.math.BigDecimal("5"), "actualcost", new java.math.BigDecimal("50"));
    }

    @Test
    void rebuildsTheGroupsOfTheChosenBillsAndUpdatesTheirBalances() {
        // With both balance switches on, the task also updates cal_bal for the cost records of the
        // bills it regroups.
        param(CalDbParamConstant.NEW_BALANCE_MODEL, "true");
        param(CalDbParamConstant.DOMAIN_BAL_ENABLE, "true");
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1");
        save("cal_outcalbill", 12L, "bizbillid", 1L, "bizbillno", "B1");
        save("cal_outcalbill", 13L, "bizbillid", 2L, "bizbillno", "B2");
        save("cal_outcalbill", 14L, "bizbillid", 3L, "bizbillno", "B3");
        saveWith(obj("cal_groupbillrecord", 50L), "entryentity", "billno", "B1");
        save("cal_account_grouprecord", 51L, "bizgrouprecordid", 50L);
        save("bd_material", 77L, "number", "M77");
        save("bd_material", 78L, "number", "M78");
        costRecord(61L, 1L, 77L);
        costRecord(62L, 3L, 78L);

        // Bill numbers are split on ';' and on newline. B1 and B2 are taken, so bills 11 and 12
        // (B1) and 13 (B2) are regrouped, while 14 (B3) is not. The trailing newline adds no
        // number.
        dispatch("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", "billnos", "B1;B2\n");
        // Ordering by entryentity.billid gives the expected list a fixed order.
        List<DynamicObject> groups = Store.query("cal_groupbillrecord", "id,entryentity.billid", null, "entryentity.billid", -1);
        assertEquals(List.of(11L, 12L, 13L), groups.stream().map(g -> g.getLong("entryentity.billid")).toList());
        assertEquals(2, Store.query("cal_account_grouprecord", "id", null, null, -1).size());
        // The balances of the regrouped bills' cost records are updated; bill 3's are not.
        List<DynamicObject> bals = Store.query("cal_bal", "material,baseqty", null, null, -1);
        assertEquals(1, bals.size());
        // Only material 77 appears, because the other cost record belongs to business bill 3,
        // which was not chosen.
        assertEquals(77L, bals.get(0).getLong("material"));
        // compareTo is used rather than equals, because BigDecimal.equals also compares scale and
        // 5 would not equal 5.00.
        assertEquals(0, new java.math.BigDecimal("5").compareTo(bals.get(0).getBigDecimal("baseqty")));
    }

    @Test
    void underTheNewGroupModelTheAuditedBillsRejoinTheirCostDomainGroups() {
        param("acctgroup_newmodel", "true");
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1", "billstatus", "C");
        save("cal_outcalbill", 12L, "bizbillid", 1L, "bizbillno", "B1", "billstatus", "A");
        // The old records before the run: bill 11 is in group 50, and bill 12 is in account group
        // 51 and in cost domain group 52.
        saveWith(obj("cal_groupbillrecord", 50L), "entryentity", "billid", 11L);
        saveWith(obj("cal_account_grouprecord", 51L), "entryentity", "calbillid", 12L);
        save("cal_costdomaingroup", 52L, "calbillid", 12L);

        dispatch("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", "billnos", "B1");
        // Only audited bill 11 (status C) ends up in a cost domain group. Bill 12, with status A,
        // is taken out.
        assertEquals(List.of(11L), Store.query("cal_costdomaingroup", "calbillid", null, null, -1).stream()
                .map(g -> g.getLong("calbillid")).toList());
        List<DynamicObject> groups = Store.query("cal_groupbillrecord", "id,entryentity.billid", null, "entryentity.billid", -1);
        assertEquals(List.of(11L, 12L), groups.stream().map(g -> g.getLong("entryentity.billid")).toList());
        // Group 50 is replaced by new records, not kept.
        assertTrue(groups.stream().noneMatch(g -> g.getLong("id") == 50L));
        List<DynamicObject> accountGroups = Store.query("cal_account_grouprecord", "id", null, null, -1);
        assertEquals(1, accountGroups.size());
        // Likewise, the one account group record left is new, not 51.
        assertNotEquals(51L, accountGroups.get(0).getLong("id"));
    }

    @Test
    void underTheNewGroupModelTheAuditedBillsFromTheStartDateRejoinTheirCostDomainGroups() {
        param("acctgroup_newmodel", "true");
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1", "billstatus", "C", "bookdate", date(2025, 1, 5));
        save("cal_outcalbill", 12L, "bizbillid", 1L, "bizbillno", "B1", "billstatus", "A", "bookdate", date(2025, 1, 5));
        save("cal_outcalbill", 13L, "bizbillid", 2L, "bizbillno", "B2", "billstatus", "C", "bookdate", date(2024, 12, 20));
        save("cal_costdomaingroup", 52L, "calbillid", 11L);
        save("cal_costdomaingroup", 53L, "calbillid", 13L);

        // The start date is passed as epoch milliseconds in a String, here 1 Jan 2025 00:00 local
        // time.
        dispatch("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", "startdate",
                String.valueOf(date(2025, 1, 1).getTime()));
        // Bill 11 is taken out and put back; bill 13, before the start date, is left alone.
        assertEquals(List.of(11L, 13L), Store.query("cal_costdomaingroup", "calbillid", null, "calbillid", -1).stream()
                .map(g -> g.getLong("calbillid")).toList());
    }

    @Test
    void underTheBizGroupModelTheBillsFromTheStartDateAreRegroupedWindowByWindow() {
        // HAND_BIZGROUPBILL_SPLITDAY cuts the range from the start date into windows. With 100
        // days from 1 Jan 2025, P1 (5 Jan) falls in the first window and P2 (10 Jun, day 161) in
        // the second.
        param("acctgroup_bizmodel", "true");
        param(CalDbParamConstant.HAND_BIZGROUPBILL_SPLITDAY, "100");
        param(CalDbParamConstant.NEW_BALANCE_MODEL, "true");
        param(CalDbParamConstant.DOMAIN_BAL_ENABLE, "true");
        save("im_purinbill", 1L, "billno", "P1", "bookdate", date(2025, 1, 5));
        save("im_purinbill", 2L, "billno", "P2", "bookdate", date(2025, 6, 10));
        save("im_purinbill", 3L, "billno", "P3", "bookdate", date(2024, 12, 20));
        save("bd_material", 77L, "number", "M77");
        // The cost record points at business bill 2 (P2), so the balance expected is for material
        // 77.
        costRecord(61L, 2L, 77L);

        // bizentityobjects names the source entity. P3, booked on 20 Dec 2024 before the start
        // date, gets no group record.
        dispatch("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", "bizentityobjects", "im_purinbill",
                "startdate", String.valueOf(date(2025, 1, 1).getTime()));
        assertEquals(List.of(1L, 2L), Store.query("cal_bizgrouprecord", "bizbillid", null, "bizbillid", -1).stream()
                .map(g -> g.getLong("bizbillid")).toList());
        assertEquals(77L, Store.query("cal_bal", "material", null, null, -1).get(0).getLong("material"));
    }

    @Test
    void aRunningRefreshStopsTheTask() throws InterruptedException {
        param(CalDbParamConstant.HAND_GROUPBILL_SETTING, "true");
        // The lock is taken and the thread joined before dispatch, so a thread other than the
        // test's holds the lock while the task runs.
        Thread other = new Thread(() -> DLock.create("cal_refreshGroupLock#1").tryLock());
        other.start();
        other.join();
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1");
        dispatch("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", "billnos", "B1");
        // The lock is released only after dispatch returns, so the whole run saw it held.
        DLock.forceUnlock("cal_refreshGroupLock#1");
        // The task ends with this message on its sch_task row and writes no group record.
        assertEquals("后台正在刷新成组关系数据，请稍后再试。", Store.query("sch_task", "message", null, null, -1).get(0).getString("message"));
        assertEquals(0, Store.query("cal_groupbillrecord", "id", null, null, -1).size());
    }
}
