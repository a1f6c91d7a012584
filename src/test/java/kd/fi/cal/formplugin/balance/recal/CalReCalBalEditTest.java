/*
 * Drives the balance recalculation panel (cal_balrecal_tool) through its buttons and checks the
 * cal_balance rows it leaves behind. Each scenario first saves cost records, periods or
 * system-control rows, then opens the panel with openPanel and clicks actions. The resulting
 * balances are read back with balances() as sorted "account/period: quantity" strings and compared
 * whole. openPanel must come first, because it picks the balance entity and types the day code
 * that the guarded actions check.
 */
package kd.fi.cal.formplugin.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

class CalReCalBalEditTest extends StoreFixture {

    /**
     * Saves an audited (billstatus C) record with a fixed id, dated the 10th of the given 2024
     * month, with one entry for material 301. Quantity and cost are parsed from text, so their
     * scale follows the string.
     */
    private static void costRecord(long id, long account, int month, String type, String qty, String cost) {
        saveWith(obj("cal_costrecord_subentity", id, "costaccount", account, "bookdate", date(2024, month, 10),
                "calbilltype", type, "billstatus", "C"), "entry", "material", 301L, "baseqty", new BigDecimal(qty), "actualcost",
                new BigDecimal(cost));
    }

    /** A cost record made now (its id from today's ids) of the account in January 2024. */
    private static void newCostRecord(long account, String qty, String billno) {
        // Only the quantity and bill number are set, with no calbilltype or cost, so these records
        // can be told apart only by billno or by the day they were made.
        saveWith(set(BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity"), "costaccount", account,
                "bookdate", date(2024, 1, 10), "billno", billno, "billstatus", "C"), "entry", "material", 301L, "baseqty", new BigDecimal(qty));
    }

    /** "account/period: quantity" of each balance row. */
    private static List<String> balances() {
        List<String> rows = new ArrayList<>();
        // Ordering by account and then period keeps the list stable, so it can be compared with
        // List.of.
        for (DynamicObject b : Store.query("cal_balance", "costaccount,period,baseqty", null, "costaccount,period", -1)) {
            // stripTrailingZeros alone would print 10.00 as "1E+1"; toPlainString turns it back
            // into "10", so the expected strings hold no scale or exponent.
            rows.add(b.getLong("costaccount") + "/" + b.getInt("period") + ": " + b.getBigDecimal("baseqty").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private static FormView openPanel() {
        FormView v = Host.open("cal_balrecal_tool");
        Host.setValue(v, "period_bals", "cal_balance");
        // The day code is today's date as yyddMM; for example, 5 March 2024 gives "240503". The
        // second scenario shows that a wrong code blocks period_recal.
        Host.setValue(v, "pwd", new SimpleDateFormat("yyddMM").format(new Date()));
        return v;
    }

    @Test
    void recalculationRebuildsBalancesAndItsPointCanBeConfirmed() {
        costRecord(11L, 201L, 1, "IN", "10", "100");
        costRecord(12L, 201L, 2, "OUT", "4", "40");
        costRecord(13L, 202L, 2, "IN", "5", "50");
        // An unaudited record does not count; account 201 is in March, which has no movement.
        saveWith(obj("cal_costrecord_subentity", 14L, "costaccount", 201L, "bookdate", date(2024, 2, 11), "calbilltype", "IN",
                "billstatus", "A"), "entry", "material", 301L, "baseqty", new BigDecimal("7"));
        // Period 403 (March 2024) is set as account 201's current period, so 201 gets a 202403 row
        // that carries February's 6. Account 202 has no such row and stops at 202402.
        save("bd_period", 403L, "periodyear", 2024, "periodnumber", 3);
        saveWith(obj("cal_sysctrlentity", 801L), "entry", "costaccount", 201L, "currentperiod", 403L);
        FormView v = openPanel();
        Host.setValue(v, "batchcount", 500);
        Host.click(v, "period_recal");
        // Traced: 201 takes in 10 in January; February's 4 out gives 10 - 4 = 6; March carries 6.
        // The unaudited 7 is ignored, and 202 has 5 in February.
        assertEquals(List.of("201/202401: 10", "201/202402: 6", "201/202403: 6", "202/202402: 5"), balances());
        assertEquals(99, Host.progress(v, "progressap"));
        assertEquals("100%: 4", v.getModel().getValue("resultinfo"));

        // Each show action adds one shown form in click order, so the point list is at index 0 and
        // the task list at index 1.
        Host.click(v, "save_recal_point");
        assertEquals("message: 保存成功，共1条。", v.getNotifications().get(v.getNotifications().size() - 1));
        Host.click(v, "show_recal_point");
        assertEquals("cal_recal_point", ((ListShowParameter) v.getShownForms().get(0)).getBillFormId());
        Host.click(v, "show_recal_tasks");
        assertEquals(1, Host.listRows((ListShowParameter) v.getShownForms().get(1)).size());

        // The start time of the last run must be cleared before the next one.
        Host.click(v, "period_set0");
        // period_set0 zeroes the quantities but keeps every row; only the clear actions delete
        // rows.
        assertEquals(List.of("201/202401: 0", "201/202402: 0", "201/202403: 0", "202/202402: 0"), balances());
        Host.setValue(v, "start", null);
        v.getModel().getDataEntity().getDynamicObjectCollection("costaccounts").addNew().set("fbasedataid", 201L);
        Host.setValue(v, "startperiod", 202402);
        // The balance filter is account 201 from period 202402, so only 201's February and March
        // are rebuilt to 6. 201/202401 and 202/202402 stay at zero.
        Host.click(v, "period_recal_bybalfs");
        assertEquals(List.of("201/202401: 0", "201/202402: 6", "201/202403: 6", "202/202402: 0"), balances());
        Host.click(v, "period_set0_bybalfs");
        assertEquals(List.of("201/202401: 0", "201/202402: 0", "201/202403: 0", "202/202402: 0"), balances());
        // This clear uses the same filter and removes only 201's rows from 202402 on; period_clear
        // then removes the rest.
        Host.click(v, "period_clear_bybalfs");
        assertEquals(List.of("201/202401: 0", "202/202402: 0"), balances());
        Host.click(v, "period_clear");
        assertEquals(List.of(), balances());
        // One empty snapshot row is saved so that period_clear_snap has something to delete.
        SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("cal_balance_snap")});
        Host.click(v, "period_clear_snap");
        assertTrue(Store.query("cal_balance_snap", "id", null, null, -1).isEmpty());
    }

    @Test
    void panelRefusesWithoutTheDayCodeAndSwitchesTheEngine() {
        costRecord(11L, 201L, 1, "IN", "10", "100");
        FormView v = openPanel();
        // With a wrong code, period_recal leaves the balances empty and only posts the refusal
        // message.
        Host.setValue(v, "pwd", "x");
        Host.click(v, "period_recal");
        assertEquals(List.of(), balances());
        assertTrue(v.getNotifications().get(0).startsWith("message: 这是专用的升级面板"));

        // The material recalculation needs no day code.
        v.getModel().getDataEntity().getDynamicObjectCollection("costaccounts").addNew().set("fbasedataid", 201L);
        v.getModel().getDataEntity().getDynamicObjectCollection("material").addNew().set("fbasedataid", 301L);
        // The material recalculation is limited to account 201 and material 301 and builds
        // January's 10 without the day code.
        Host.click(v, "period_recal_bmat");
        assertEquals(List.of("201/202401: 10"), balances());

        // The valid code is restored before the engine switch, which flips period_isnew from false
        // to true.
        Host.setValue(v, "pwd", new SimpleDateFormat("yyddMM").format(new Date()));
        assertEquals(Boolean.FALSE, v.getModel().getValue("period_isnew"));
        Host.click(v, "period_chenge_engine");
        assertEquals(Boolean.TRUE, v.getModel().getValue("period_isnew"));
    }

    @Test
    void recalculationByBillsOfTheDaysAndTheGridOrByIds() {
        newCostRecord(201L, "10", "B1");
        newCostRecord(202L, "5", "B2");
        FormView v = openPanel();
        Host.setValue(v, "bill", "cal_costrecord_subentity");
        // Choosing the bill entity points the bill_fs filter grid at it.
        FilterGrid grid = v.getControl("bill_fs");
        assertEquals("cal_costrecord_subentity", grid.getEntityNumber());
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("billno");
        row.setCompareType("=");
        // Both records were made today, so this billno = B1 row is what leaves B2 out of the first
        // run.
        row.getValue().add("B1");
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
        // The bills made from the start day to the end day, today both.
        Host.setValue(v, "startdate", new Date());
        Host.setValue(v, "enddate", new Date());
        Host.click(v, "recal_bybillfs");
        assertEquals(List.of("201/202401: 10"), balances());

        // B2's id comes from the generator, so it is looked up by bill number.
        long b2 = Store.query("cal_costrecord_subentity", "id,billno", null, null, -1).stream()
                .filter(b -> "B2".equals(b.getString("billno"))).findFirst().get().getLong("id");
        // One entry that is not a number ("x") makes the whole id list rejected with an error
        // notification.
        Host.setValue(v, "billids_tag", b2 + ", x");
        Host.click(v, "recal_bybillids");
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).startsWith("error: 单据ID输入不合法"));
        Host.setValue(v, "billids_tag", String.valueOf(b2));
        Host.click(v, "recal_bybillids");
        assertEquals(List.of("201/202401: 10", "202/202401: 5"), balances());
    }
}
