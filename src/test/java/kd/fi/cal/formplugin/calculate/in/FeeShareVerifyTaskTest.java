/*
 * Dispatches the fee share task, which spreads a payable's unallocated amount over the cost record
 * entries matched to it, and checks the cost adjustment bills it writes. payableAndRecord saves
 * payable AP001, record CR001 and match rule 71, which pairs material with material. It returns
 * the task parameters as alternating names and values. The main side is payable 1 and its entry
 * ENTRY, and the other side is the two record entries' calentryid values. Each test dispatches
 * these parameters and then queries the adjustment bills, the payable and the task status.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FeeShareVerifyTaskTest extends InFixture {
    /** Ids as large as the platform's, which JSON hands back as longs. */
    private static final long ENTRY = 1100000000011L;
    /**
     * These are the calentryid values of the two record entries. The parameters name the entries
     * by these values, not by their ids 5011 and 5012.
     */
    private static final long CAL1 = 1100000009001L;
    private static final long CAL2 = 1100000009002L;


    /** Payable AP001 (entry ENTRY: material 301, 100 to share) and cost record CR001 (entries of 10 and 30). */
    private Object[] payableAndRecord() {
        return payableAndRecord(null);
    }

    /** The same, the payable entry's fee being of the expense item when one is given. */
    private Object[] payableAndRecord(DynamicObject expenseItem) {
        DynamicObject material = Store.load("bd_material", 301L);
        DynamicObject supplier = save("bd_supplier", 51L, "number", "S51", "name", "S51");
        DynamicObject billType = save("bos_billtype", 61L, "number", "im_PurInBill_STD_BT_S");
        DynamicObject ap = obj("ap_finapbill", 1L, "billno", "AP001", "billstatus", "C", "bookdate", date(1, 10),
                "asstacttype", "bd_supplier", "asstact", supplier);
        set(ap.getDynamicObjectCollection("detailentry").addNew(), "id", ENTRY, "seq", 1, "material", material,
                "unallocatedamt", new BigDecimal("100"), "expenseitem", expenseItem);
        DynamicObject record = obj("cal_costrecord", 501L, "billno", "CR001", "costaccount", ACCOUNT, "calorg", 101L,
                "bookdate", date(1, 5), "billtype", billType, "ischargeoff", false, "ischargeoffed", false);
        set(record.getDynamicObjectCollection("entry").addNew(), "id", 5011L, "seq", 1, "calentryid", CAL1,
                "material", material, "baseqty", new BigDecimal("10"), "actualcost", new BigDecimal("60"));
        set(record.getDynamicObjectCollection("entry").addNew(), "id", 5012L, "seq", 2, "calentryid", CAL2,
                "material", material, "baseqty", new BigDecimal("30"), "actualcost", new BigDecimal("40"));
        DynamicObject rule = obj("cal_matchrule", 71L);
        set(rule.getDynamicObjectCollection("entryentity").addNew(), "mainfield", "material", "asstfield", "material");
        // The payable, the record and the rule are saved together before the returned parameters
        // point at them.
        SaveServiceHelper.save(new DynamicObject[] {ap, record, rule});
        // The id sets go in as JSON text. mainSetArray holds the payable ids and then its entry
        // ids, and asstSetArray holds the record side.
        return new Object[] {"CALORG", "101", "asstQfilter", new QFilter("costaccount", "=", ACCOUNT).toSerializedString(),
            "asstbizbillids", "[1]", "mainSetArray", "[[1],[" + ENTRY + "]]", "asstSetArray", "[[" + CAL1 + "," + CAL2 + "]]",
            "matchingcondition", 71L};
    }

    @Test
    void sharesThePayableByQuantityOntoTheMatchedRecord() {
        dispatch(FeeShareVerifyTask.class.getName(), payableAndRecord());

        // The rows are sorted by record entry id, so row 0 belongs to entry 5011 and row 1 to
        // entry 5012.
        List<DynamicObject> bills = Store.query("cal_costadjustbill", "entryentity.invbillentryid,entryentity.adjustamt,createtype",
                null, "entryentity.invbillentryid", -1);
        assertEquals(2, bills.size());
        // 100 split by quantity 10 : 30 gives 25 and 75.
        assertEquals(0, new BigDecimal("25").compareTo(bills.get(0).getBigDecimal("entryentity.adjustamt")));
        assertEquals(0, new BigDecimal("75").compareTo(bills.get(1).getBigDecimal("entryentity.adjustamt")));
        DynamicObject shared = Store.load("ap_finapbill", 1L).getDynamicObjectCollection("detailentry").get(0);
        // The entry is marked as allocated with the whole 100, and refusesAPayableAlreadyShared
        // shows that a second run then fails.
        assertEquals("1", shared.getString("isallocate"));
        assertEquals(0, new BigDecimal("100").compareTo(shared.getBigDecimal("allocatedamt")));
        assertEquals("应付单“AP001”分摊成功。", Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
    }

    @Test
    void sharesAnExpenseItemsFeeByActualCost() {
        // The account costs by element: the freight's share goes to its sub-element 94, less the estimate of 10 booked on entry 5011 before.
        DynamicObject account = Store.load("cal_bd_costaccount", ACCOUNT);
        set(account, "costelementbyacct", true, "costtype", save("cal_bd_costtype", 21L));
        SaveServiceHelper.save(new DynamicObject[] {account});
        save("cad_exitemelement", 41L, "costtype", 21L, "expenseitem", 31L, "costsubelement", 94L);
        // Bill 42 of createtype A books an estimate of 10 on entry 5011. The G filter below leaves
        // it out of the result.
        saveWith(obj("cal_costadjustbill", 42L, "createtype", "A", "custsupplier", 51L, "bookdate", date(1, 8)), "entryentity",
                "invbillentryid", 5011L, "adjustamt", new BigDecimal("10"));
        dispatch(FeeShareVerifyTask.class.getName(), payableAndRecord(save("bd_expenseitem", 31L, "number", "FREIGHT")));

        List<DynamicObject> bills = Store.query("cal_costadjustbill", "entryentity.invbillentryid,entryentity.adjustamt,"
                + "entryentity.subentryentity.costsubelement,entryentity.subentryentity.sub_adjustamt", new QFilter("createtype", "=", "G").toArray(),
                "entryentity.invbillentryid", -1);
        // With an expense item the split follows actual cost 60 : 40, which gives 60 and 40. Entry
        // 5011 then takes 60 − 10 = 50 after the earlier estimate.
        assertEquals(0, new BigDecimal("50").compareTo(bills.get(0).getBigDecimal("entryentity.adjustamt")));
        assertEquals(0, new BigDecimal("40").compareTo(bills.get(1).getBigDecimal("entryentity.adjustamt")));
        assertEquals(94L, bills.get(0).getLong("entryentity.subentryentity.costsubelement"));
        assertEquals(0, new BigDecimal("50").compareTo(bills.get(0).getBigDecimal("entryentity.subentryentity.sub_adjustamt")));
    }

    @Test
    void refusesAPayableAlreadyShared() {
        Object[] params = payableAndRecord();
        // The same parameters are dispatched twice, so the second run meets the payable that the
        // first run has already shared.
        dispatch(FeeShareVerifyTask.class.getName(), params);
        dispatch(FeeShareVerifyTask.class.getName(), params);

        // Only the first run's bill exists, and the second task, at row 1, has failed.
        assertEquals(1, Store.query("cal_costadjustbill", "id", null, null, -1).size());
        assertEquals("FAILED", Store.query("sch_task", "status", null, null, -1).get(1).getString("status"));
    }
}
