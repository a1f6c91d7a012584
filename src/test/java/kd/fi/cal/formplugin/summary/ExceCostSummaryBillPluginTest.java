/*
 * Drives the exception balance summary list (cal_excebalancesumlist) and ExceCostSummaryService
 * through Host. Before each test, data saves an org, a cost account with its policy, currency and
 * current period, and three balances. Each test then opens the list in detail (A) or grouped (B)
 * mode, steps the progress bar, and checks several things: the entry rows, the cal_costadjustbill
 * and cal_balance_costadjust rows that exportbill and deletebill write or remove, and the message
 * text read back from wf_msg_message. balance picks cal_bal or cal_balance from
 * CalBalanceModelHelper.isNewBalance at the moment it is called, so a test must set
 * new_balance_model before it saves balances for that model. Every grouped query and service call
 * here comes after calRange, which puts the cal_balance rows into one calc range.
 */
package kd.fi.cal.formplugin.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.formplugin.summary.service.ExceCostSummaryService;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Calc org 101 with account CA301 (policy 401, currency 501) in period 601 (2024-01); balances of
 * storage unit 201 and warehouse 801: material 701 with quantity 0 and cost 100, material 702
 * with quantity 10 and cost 0, material 703 with quantity 5 and cost 50.
 */
class ExceCostSummaryBillPluginTest extends StoreFixture {
    /**
     * Id of the one cost account used throughout; its name CA301 is the name in the success
     * messages that the export and delete tests look for.
     */
    private static final long ACCT = 301L;

    @BeforeEach
    void data() {
        // The list's org filter opens on this org; the open test expects calorgfilter 101.
        RequestContext.get().setOrgId(101L);
        CalDbParamServiceHelper.setValue("excecost_export_job_batch", "10");
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "maxnumberentries", 100);
        save("bos_org", 101L, "name", "org101");
        save("bos_org", 201L, "name", "org201");
        // Bill type 901 is the billType the service tests pass, as the string "901".
        save("bos_billtype", 901L, "number", "im_SalOutBill_STD_BT_S");
        save("bd_currency", 501L, "amtprecision", 2);
        save("cal_bd_calpolicy", 401L, "currency", 501L, "periodtype", 1L);
        // Period 601 is year 2024, number 1, with the same periodtype 1 as policy 401; balance
        // stores period 202401, which is the year times 100 plus the number.
        save("bd_period", 601L, "periodtype", 1L, "periodyear", 2024, "periodnumber", 1, "begindate", new Date(1704067200000L),
                "enddate", new Date(1706659200000L));
        // Enabled, status C and the main account of org 101; the open test expects the list to
        // choose it for costaccountfilter.
        save("cal_bd_costaccount", ACCT, "name", "CA301", "calorg", 101L, "calpolicy", 401L, "ismainaccount", true,
                "enable", "1", "status", "C");
        // Makes period 601 the account's current period, which the open test expects in
        // periodfilter and the export test finds as the bill's period.
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", ACCT, "currentperiod", 601L);
        balances();
    }

    /**
     * Ids 1001 to 1003 stay the same on every call, so calling this again after a model switch
     * writes the same three balances into the other entity.
     */
    private static void balances() {
        // Of the three, only 703 has both quantity and cost; 701 (no quantity, cost 100) and 702
        // (quantity, no cost) are the rows the detail query lists.
        balance(1001L, 701L, "0", "100");
        balance(1002L, 702L, "10", "0");
        balance(1003L, 703L, "5", "50");
    }

    /** The same rows under the new balance model, whose balances are cal_bal rows. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void queryListsTheExceptionBalancesInDetail(boolean newBalanceModel) {
        // With the parameter true, balances rewrites the three as cal_bal rows while the
        // cal_balance rows saved in data remain, yet the query still gives just two rows.
        if (newBalanceModel) {
            CalDbParamServiceHelper.setValue("new_balance_model", "true");
            balances();
        }
        FormView v = query("A");

        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // Row 0 is balance 1001, with margin -100: 0 less its cost 100 (the open test sets
        // afteramount 30 and gets -70). Row 1 is balance 1002 with its quantity 10.
        assertEquals(2, rows.size(), v.getNotifications().toString());
        assertEquals(1001L, rows.get(0).getLong("balanceid"));
        assertEquals(0, new BigDecimal("-100").compareTo(rows.get(0).getBigDecimal("margin")));
        assertEquals(1002L, rows.get(1).getLong("balanceid"));
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(1).getBigDecimal("periodendqty")));

        // A refresh runs the query's filter again on the balances as they are now.
        balance(1004L, 704L, "0", "30");
        // Balance 1004 (material 704, no quantity, cost 30) was saved after the query, under the
        // same model, so the refresh raises the count from two rows to three.
        Host.doOperation(v, "refresh");
        // As after query, the rows are read only once the progress bar has been stepped.
        Host.progress(v, "progressbarap");
        assertEquals(3, v.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void exportIssuesAnAuditedBillClearingTheChosenRowsCost() {
        FormView v = query("A");
        // Row 0 is balance 1001 (material 701, cost 100), so one bill with one entry for 701 is
        // expected; its adjustamt is the cost less the cost the row should keep, here 100 - 0 =
        // 100.
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "exportbill");

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill",
                "billstatus,createtype,biztype,entryentity.material as material,entryentity.adjustamt as amt", null);
        assertEquals(1, bills.size(), v.getNotifications().toString());
        // Bills from exportbill come out audited (status C) with createtype E; the service's bills
        // have createtype F instead.
        assertEquals("C", bills.get(0).getString("billstatus"));
        assertEquals("E", bills.get(0).getString("createtype"));
        assertEquals(701L, bills.get(0).getLong("material"));
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("amt")));
        // messages joins every message content, so contains finds this text among them, and the
        // whole joined text is the failure message.
        assertTrue(messages().contains("成本账簿“CA301”出单全部成功。"), messages());
    }

    @Test
    void deleteUnauditsAndDeletesTheChosenRowsBill() {
        FormView v = query("A");
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "exportbill");
        // deletebill acts on the rows selected at that moment, so row 0 is chosen again after the
        // export.
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "deletebill");

        assertEquals(0, QueryServiceHelper.query("cal_costadjustbill", "id", null).size(), messages());
        assertTrue(messages().contains("成本账簿“CA301”删单全部成功。"), messages());
    }

    @Test
    void billNumberLinkOpensTheRowsAdjustmentBill() {
        // Saved directly rather than through export: audited bill 5001 of account ACCT, org 101
        // and period 601, with createtype E like an exported bill.
        DynamicObject bill = obj("cal_costadjustbill", 5001L, "billno", "TZ-1", "costaccount", ACCT, "calorg", 101L,
                "period", 601L, "createtype", "E", "billstatus", "C");
        // Its one entry takes the dimensions of balance 1001 (material 701, warehouse 801), the
        // same values balance sets, so it lines up with the first row the query lists.
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        for (Object[] dim : dims(701L)) {
            entry.set((String) dim[0], dim[1]);
        }
        entry.set("adjustamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView v = query("A");
        Host.hyperLinkClick(v, "entryentity", "costadjustbillno", 0);

        // The last shown form is the one the click opened.
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        // The form opens as cal_costadjust_subentity with pk 5001, the id of the
        // cal_costadjustbill saved above.
        assertEquals("cal_costadjust_subentity", shown.getFormId());
        assertEquals(5001L, ((Number) shown.getPkId()).longValue());
    }

    @Test
    void openFillsTheOrgsAccountPeriodAndCurrencyAndEditsKeepTheRulesOfTheRows() {
        FormView v = query("A");
        // The filters open on request org 101, its main account ACCT, the account's current period
        // 601, and currency 501 from policy 401.
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("calorgfilter")).getPkValue());
        assertEquals(ACCT, ((DynamicObject) v.getModel().getValue("costaccountfilter")).getPkValue());
        assertEquals(601L, ((DynamicObject) v.getModel().getValue("periodfilter")).getPkValue());
        assertEquals(501L, ((DynamicObject) v.getModel().getValue("currencyfilter")).getPkValue());
        // Account 302 belongs to org 102, and the F7 of costaccountfilter lists only ACCT, so only
        // accounts of the chosen org 101 are offered.
        save("cal_bd_costaccount", 302L, "calorg", 102L);
        assertEquals(List.of(ACCT), Host.listRows(Host.f7(v, "costaccountfilter", 0)));

        // On row 0 (balance 1001, cost 100), an afteramount of 30 gives margin 30 - 100 = -70.
        Host.setValue(v, "afteramount", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("-70").compareTo((BigDecimal) v.getModel().getValue("margin", 0)));

        // amtto is set first so that posting amtfrom 100 above it breaks the rule that from is no
        // more than to; the posted value is dropped to null and a tip is shown.
        Host.setValue(v, "amtto", new BigDecimal("50"));
        Host.postBack(v, "amtfrom", "100");
        assertEquals(null, v.getModel().getValue("amtfrom"));
        assertTrue(v.getNotifications().contains("tip: 金额从必须小于等于金额至。"), v.getNotifications().toString());
        // The quantity range keeps the same rule: qtyfrom 10 over qtyto 5 is cleared, with its own
        // tip.
        Host.setValue(v, "qtyto", new BigDecimal("5"));
        Host.postBack(v, "qtyfrom", "10");
        assertEquals(null, v.getModel().getValue("qtyfrom"));
        assertTrue(v.getNotifications().contains("tip: “数量从”必须小于等于“数量至”。"), v.getNotifications().toString());
    }

    @Test
    void serviceBalancesAMaterialWhoseBalancesCancelOutWithoutTheForm() {
        // Saved warehouse 802 first: the query below sorts by the alias "wh", not by saved order.
        balance(1005L, 704L, "-5", "-50");
        // Balance 1005 of material 704 is moved to warehouse 802 with quantity -5 and cost -50;
        // 1004 then adds 5 and 50 in warehouse 801, so the material's total quantity and cost are
        // both 0.
        secondWarehouse(1005L, 1005L, "-5", "-50");
        balance(1004L, 704L, "5", "50");
        calRange();
        // Called directly, with no form, for type B only: just the two balances of 704 get
        // entries, and materials 701 and 702 get none.
        new ExceCostSummaryService().doService(serviceParams("B"));

        DynamicObjectCollection entries = QueryServiceHelper.query("cal_costadjustbill",
                "billstatus,createtype,entryentity.warehouse as wh,entryentity.adjustamt as amt", null, "wh");
        // Sorted by warehouse, 801 comes first: its cost 50 less the 0 it should keep gives 50,
        // and 802's -50 less 0 gives -50.
        assertEquals(2, entries.size(), messages());
        assertEquals("F", entries.get(0).getString("createtype"));
        assertEquals("C", entries.get(0).getString("billstatus"));
        assertEquals(0, new BigDecimal("50").compareTo(entries.get(0).getBigDecimal("amt")));
        assertEquals(0, new BigDecimal("-50").compareTo(entries.get(1).getBigDecimal("amt")));
    }

    /** Types other than B: material 703's cost (50 + -10) is spread over its balances by quantity (5 and 2). */
    @Test
    void serviceSpreadsAMaterialsCostOverItsBalancesByQuantity() {
        // Balance 1003 (material 703, warehouse 801, quantity 5, cost 50) is copied as 1006 into
        // warehouse 802 with quantity 2 and cost -10.
        secondWarehouse(1003L, 1006L, "2", "-10");
        calRange();
        // Types D and E: only material 703 gives entries, one per warehouse.
        new ExceCostSummaryService().doService(serviceParams("D,E"));

        DynamicObjectCollection entries = QueryServiceHelper.query("cal_costadjustbill",
                "entryentity.warehouse as wh,entryentity.adjustamt as amt", null, "entryentity.warehouse");
        assertEquals(2, entries.size(), messages());
        // Total cost 40 over quantity 7: warehouse 801 should keep 40 × 5 / 7 = 28.57 (two places;
        // currency 501 has amtprecision 2), so its adjustment is 50 - 28.57 = 21.43. Warehouse 802
        // should keep 40 - 28.57 = 11.43, so its adjustment is -10 - 11.43 = -21.43.
        assertEquals(0, new BigDecimal("21.43").compareTo(entries.get(0).getBigDecimal("amt")), entries.toString());
        assertEquals(0, new BigDecimal("-21.43").compareTo(entries.get(1).getBigDecimal("amt")));
    }

    @Test
    void groupedQueryTagsTheExceptionTypesOfEachMaterial() {
        // Like the service, the grouped query runs after calRange has put the balances into range
        // 1201.
        calRange();
        FormView v = query("B");

        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // One row per material with an exception: 701 (no quantity, has cost) tagged A and 702
        // (quantity, no cost) tagged F; 703 has both and is not listed.
        assertEquals(2, rows.size(), v.getNotifications().toString());
        assertEquals(701L, rows.get(0).getLong("material"));
        assertEquals("A", rows.get(0).getString("exptype_tag"));
        assertEquals(702L, rows.get(1).getLong("material"));
        assertEquals("F", rows.get(1).getString("exptype_tag"));
    }

    /**
     * Two rows exported (materials 701 and 704) come back on a refresh with their bill, which is
     * of the account's period and records the balances it adjusts; a second export of a row is
     * refused, and deleting the bill clears those records.
     */
    @Test
    void exportedRowsShowTheirBillAndAreNotExportedTwice() {
        // Balance 1004 (material 704, no quantity, cost 30) makes a third grouped row after 701
        // and 702.
        balance(1004L, 704L, "0", "30");
        calRange();
        FormView v = query("B");
        // Rows 0 and 2 are materials 701 and 704, skipping 702.
        Host.selectEntryRows(v, "entryentity", 0, 2);
        Host.doOperation(v, "exportbill");
        // With isexportbill set to C, the refresh returns only the exported rows, so 702 drops out
        // and two rows remain.
        Host.setValue(v, "isexportbill", "C");
        Host.doOperation(v, "refresh");
        Host.progress(v, "progressbarap");

        DynamicObject bill = QueryServiceHelper.queryOne("cal_costadjustbill", "id,period", null);
        assertEquals(601L, bill.getLong("period"));
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size(), v.getNotifications().toString());
        for (DynamicObject row : rows) {
            assertEquals("C", row.getString("exportflag"));
            // Both rows point at the one bill; costadjustbillids holds its id after a leading
            // comma.
            assertEquals("," + bill.getString("id"), row.getString("costadjustbillids"));
        }
        DynamicObjectCollection adjusted = QueryServiceHelper.query("cal_balance_costadjust",
                "balanceid,adjustamt", null, "balanceid");
        // One record per adjusted balance, 1001 and 1004, ordered by balanceid; 1004's adjustamt
        // is its whole cost 30.
        assertEquals(List.of(1001L, 1004L), List.of(adjusted.get(0).getLong("balanceid"), adjusted.get(1).getLong("balanceid")));
        assertEquals(0, new BigDecimal("30").compareTo(adjusted.get(1).getBigDecimal("adjustamt")));
        linkOpensTheBillNotExportedTwiceAndDeleted(v, bill.getLong("id"));
    }

    /** The first row's bill number opens the bill, a second export is refused and deletebill clears the bill and its records. */
    private static void linkOpensTheBillNotExportedTwiceAndDeleted(FormView v, long bill) {
        // The link on row 0 must open the bill whose id was passed in.
        Host.hyperLinkClick(v, "entryentity", "costadjustbillno", 0);
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals(bill, ((Number) shown.getPkId()).longValue());

        Host.selectEntryRows(v, "entryentity", 0);
        // Row 0 already has a bill, so a second exportbill is refused with an exception notice.
        Host.doOperation(v, "exportbill");
        assertTrue(v.getNotifications().contains("exception: 出单失败，数据已出单请刷新后再操作。"), v.getNotifications().toString());
        Host.selectEntryRows(v, "entryentity", 0);
        // Deleting the bill also removes the cal_balance_costadjust records written at export.
        Host.doOperation(v, "deletebill");
        assertEquals(0, QueryServiceHelper.query("cal_costadjustbill", "id", null).size(), messages());
        assertEquals(0, QueryServiceHelper.query("cal_balance_costadjust", "id", null).size());
    }

    /**
     * Row 0 of the grouped list is material 701, balance 1001 with no quantity and cost 100, so
     * its entry's adjustamt is the whole 100, as in detail mode.
     */
    @Test
    void groupedExportClearsTheZeroQuantityBalancesWholeCost() {
        calRange();
        FormView v = query("B");
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "exportbill");

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjustbill",
                "billstatus,entryentity.material as material,entryentity.adjustamt as amt", null);
        assertEquals(1, bills.size(), messages());
        assertEquals(701L, bills.get(0).getLong("material"));
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("amt")));
    }

    /**
     * An account that costs by element (element 91, sub-element 92): the chosen row's bill carries
     * the row's dimensions, and its sub-element row the element and the amount the row's tag gives.
     */
    @Test
    void costElementRowsExportTheirElementsAndComeBackWithTheirBill() {
        // Switched before balances, so the three are written as cal_bal rows, which can carry an
        // element.
        CalDbParamServiceHelper.setValue("new_balance_model", "true");
        balances();
        // Sets costelementbyacct on the account; the bill read below then has sub-entry rows that
        // carry the element.
        SaveServiceHelper.save(new DynamicObject[] {set(BusinessDataServiceHelper.loadSingle(ACCT, "cal_bd_costaccount"),
                "costelementbyacct", true)});
        // Element detail 93 ties element 91 to sub-element 92, whose save gives the subelement
        // value; the sub-element is enabled and has syncflag 1.
        save("cad_elementdetail", 93L, "element", 91L, "subelement", save("cad_subelement", 92L, "syncflag", "1", "enable", "1"));
        for (DynamicObject b : BusinessDataServiceHelper.load("cal_bal", "id", null)) {
            set(b, "costelement", 91L, "costsubelement", 92L);
            // Every cal_bal row, 1001 to 1003, gets element 91 and sub-element 92.
            SaveServiceHelper.save(new DynamicObject[] {b});
        }
        FormView v = query("A");
        // balanceids_tag of row 0 holds balance 1001, element 91, sub-element 92, quantity 0 and
        // cost 100, joined by #.
        assertEquals("[[\"1001#91#92#0#100\"]]", v.getModel().getEntryEntity("entryentity").get(0).getString("balanceids_tag"));
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "exportbill");

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjust_subentity", "billstatus,entryentity.material as material,"
                + "entryentity.warehouse as warehouse,entryentity.subentryentity.costelement as element,"
                + "entryentity.subentryentity.costsubelement as sub,"
                + "entryentity.subentryentity.sub_adjustamt as amt", null);
        assertEquals(1, bills.size(), messages());
        assertEquals("C", bills.get(0).getString("billstatus"), messages());
        // The entry carries the row's material 701 and warehouse 801, and its sub-entry carries
        // element 91 and sub-element 92 from the tag.
        assertEquals(List.of(701L, 801L, 91L, 92L), List.of(bills.get(0).getLong("material"), bills.get(0).getLong("warehouse"),
                bills.get(0).getLong("element"), bills.get(0).getLong("sub")));
        // The sub-entry's amount is the tag's cost 100.
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("amt")));
        assertTrue(messages().contains("成本账簿“CA301”出单全部成功。"), messages());

        Host.doOperation(v, "refresh");
        Host.progress(v, "progressbarap");
        assertEquals("C", v.getModel().getEntryEntity("entryentity").get(0).getString("exportflag"));
        // The link is checked against the id read from cal_costadjustbill, which is the same bill
        // read above as cal_costadjust_subentity.
        linkOpensTheBillNotExportedTwiceAndDeleted(v, QueryServiceHelper.queryOne("cal_costadjustbill", "id", null).getLong("id"));
        Host.doOperation(v, "refresh");
        Host.progress(v, "progressbarap");
        // After the delete, a refresh shows row 0 with no bill number.
        assertNull(v.getModel().getEntryEntity("entryentity").get(0).getString("costadjustbillno"));
    }

    /** One calc range (1201, divided by storage unit) of the account holds every balance. */
    private static void calRange() {
        save("cal_bd_dividebasis", 1101L, "dividebasis", "storageorgunit");
        saveWith(obj("cal_bd_calrange", 1201L, "costaccount", ACCT, "status", "C", "enable", true,
                "dividebasis", 1101L), "entry", "calorg", 101L);
        // Only cal_balance rows are loaded, so cal_bal rows get no range; every test that calls
        // this stays on the model that data started with.
        for (DynamicObject b : BusinessDataServiceHelper.load("cal_balance", "id", null)) {
            b.set("calrange", 1201L);
            b.set("caldimension", 0L);
            SaveServiceHelper.save(new DynamicObject[] {b});
        }
    }

    /**
     * Parameters for doService, with the same org, account, period (year 2024, number 1) and
     * currency as data; billType is bill type 901's id as a string, and exptype is a comma list
     * such as D,E.
     */
    private static Map<String, Object> serviceParams(String exptype) {
        Map<String, Object> params = new HashMap<>();
        params.put("calOrgId", 101L);
        params.put("costAccountId", ACCT);
        params.put("periodId", 601L);
        params.put("periodYear", 2024);
        params.put("periodNumber", 1);
        params.put("currencyId", 501L);
        params.put("userId", 1L);
        params.put("exptype", exptype);
        params.put("bizType", "B");
        params.put("billType", "901");
        return params;
    }

    /** The list queried for exception data summed by the type (A in detail, B by divide basis). */
    private static FormView query(String sumType) {
        FormView v = Host.open("cal_excebalancesumlist");
        Host.setValue(v, "sumtype", sumType);
        Host.setValue(v, "partitionsize", 100);
        Host.setValue(v, "isexcedata", true);
        // The rows are filled only after the progress step below, so the view is returned after
        // that step.
        Host.doOperation(v, "query");
        Host.progress(v, "progressbarap");
        return v;
    }

    private static String messages() {
        StringBuilder sb = new StringBuilder();
        // Every message's content, each followed by |, or an empty string when there are none.
        for (DynamicObject m : QueryServiceHelper.query("wf_msg_message", "content", null)) {
            sb.append(m.getString("content")).append('|');
        }
        return sb.toString();
    }

    /**
     * The thirteen dimensions that every balance and the hand-built bill entry share; only
     * material varies, so all rows sit in storage unit 201 and warehouse 801 until secondWarehouse
     * moves one.
     */
    private static Object[][] dims(long material) {
        return new Object[][] {{"storageorgunit", 201L}, {"ownertype", "bos_org"}, {"owner", 201L},
            {"material", material}, {"assist", 0L}, {"lot", ""}, {"warehouse", 801L}, {"location", 0L},
            {"invtype", 0L}, {"invstatus", 0L}, {"project", 0L}, {"configuredcode", 0L}, {"tracknumber", 0L}};
    }

    /** A copy of the balance in warehouse 802 under the given id (its own id moves it), with that quantity and cost. */
    private static void secondWarehouse(long balance, long id, String qty, String cost) {
        // Uses the cal_balance field names periodendqty and periodendactualcost, so it serves only
        // the old model; the tests call it with no model switch.
        DynamicObject b = BusinessDataServiceHelper.loadSingle(balance, "cal_balance");
        set(b, "id", id, "warehouse", 802L, "periodendqty", new BigDecimal(qty), "periodendactualcost", new BigDecimal(cost));
        SaveServiceHelper.save(new DynamicObject[] {b});
    }

    /** A balance of the model in use: the new one (cal_bal) names its quantity and cost baseqty_bal and actualcost_bal. */
    private static void balance(long id, long material, String qty, String cost) {
        // Read on every call, so the entity follows the parameter as it is set at that moment.
        boolean newModel = CalBalanceModelHelper.isNewBalance();
        // Both models get the same org, account, currency 501, period 202401 and endperiod 999912;
        // only the entity and the names of the quantity and cost fields differ.
        DynamicObject b = obj(newModel ? "cal_bal" : "cal_balance", id, "calorg", 101L, "costaccount", ACCT, "baseunit", 0L,
                "profitcenter", 0L, "currency", 501L, "accounttype", "A", "period", 202401, "endperiod", 999912,
                newModel ? "baseqty_bal" : "periodendqty", new BigDecimal(qty),
                newModel ? "actualcost_bal" : "periodendactualcost", new BigDecimal(cost));
        for (Object[] dim : dims(material)) {
            b.set((String) dim[0], dim[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
    }
}
