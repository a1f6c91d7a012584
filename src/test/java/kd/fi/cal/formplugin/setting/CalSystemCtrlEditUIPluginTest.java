/*
 * Drives the system control form of org 101 through Host. The tests cover building its rows from
 * the org's enabled cost accounts, saving, syncing accounts, ending and undoing initialization,
 * offering account parameters on save, and guarding the start period. Each test seeds records with
 * save, opens the form by open or savedForm, and acts through selected rows, operations and
 * confirm answers. It then checks stored records by load or query, along with the view's
 * notifications, confirms, shown forms and enabled states. The request org is 101 during each
 * test, and that decides which accounts the form lists.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

/** The system control form of org 101: cost accounts 11 and 12 enabled, 13 not, 14 of another org. */
class CalSystemCtrlEditUIPluginTest extends StoreFixture {

    /**
     * Periods 701 and 702 share type 601 with policy 501, while 801 has type 602, so the
     * start-period F7 can offer only the first two. Only 701 has a begindate.
     */
    @BeforeEach
    void data() {
        RequestContext.get().setOrgId(101L);
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("cal_bd_calpolicy", 501L, "periodtype", 601L);
        save("bd_period", 701L, "number", "202601", "periodtype", 601L, "periodyear", 2026, "periodnumber", 1, "begindate", new Date(0));
        save("bd_period", 702L, "number", "202602", "periodtype", 601L, "periodyear", 2026, "periodnumber", 2);
        save("bd_period", 801L, "number", "other", "periodtype", 602L);
        save("cal_bd_costaccount", 11L, "name", "CA11", "calorg", 101L, "enable", "1", "calpolicy", 501L);
        save("cal_bd_costaccount", 12L, "name", "CA12", "calorg", 101L, "enable", "1", "calpolicy", 501L);
        save("cal_bd_costaccount", 13L, "name", "CA13", "calorg", 101L, "enable", "0", "calpolicy", 501L);
        save("cal_bd_costaccount", 14L, "name", "CA14", "calorg", 102L, "enable", "1", "calpolicy", 501L);
    }

    /**
     * Puts org 1 back so the org set in data does not carry into other tests that share the
     * RequestContext.
     */
    @AfterEach
    void resetOrg() {
        RequestContext.get().setOrgId(1L);
    }

    /**
     * Only the form id is set; loadCreateAndSyncRows shows that once a record is saved, a new open
     * returns that stored record.
     */
    private static FormView open() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("cal_sysctrlentity");
        return Host.open(p);
    }

    /**
     * Ids are kept in row order, so list assertions check order as well as membership.
     */
    private static List<Long> accounts(FormView v) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entry")) {
            ids.add(row.getLong("costaccount.id"));
        }
        return ids;
    }

    /** A saved form of org 101 whose rows (accounts 11, 12) start in period 701. */
    private static FormView savedForm() {
        // Start periods are set by row index, so this relies on the new form listing exactly
        // accounts 11 and 12 in that order.
        FormView v = open();
        Host.setValue(v, "startperiod", 701L, 0);
        Host.setValue(v, "startperiod", 701L, 1);
        Host.doOperation(v, "save");
        return v;
    }

    /** A new form lists the org's enabled accounts; a stored one loads; sync follows the accounts. */
    @Test
    void loadCreateAndSyncRows() {
        // Row 0 takes its policy 501 from the account. Later, account 12 is disabled and 15 is
        // added; synaccount drops 12, appends 15 and then leaves its own operation disabled.
        FormView v = open();
        assertEquals(List.of(11L, 12L), accounts(v));
        assertEquals(501L, v.getModel().getEntryEntity("entry").get(0).getLong("calpolicy.id"));
        Host.doOperation(v, "save");
        long id = v.getModel().getDataEntity().getLong("id");

        FormView again = open();
        assertEquals(id, again.getModel().getDataEntity().getLong("id"));

        save("cal_bd_costaccount", 12L, "name", "CA12", "calorg", 101L, "enable", "0", "calpolicy", 501L);
        save("cal_bd_costaccount", 15L, "name", "CA15", "calorg", 101L, "enable", "1", "calpolicy", 501L);
        Host.doOperation(again, "synaccount");
        assertEquals(List.of(11L, 15L), accounts(again));
        assertEquals(Boolean.FALSE, again.isEnabled("synaccount"));
    }

    /** Ending initialization checks the rows and ends them; an unbalanced reconciliation asks first. */
    @Test
    void endInitialization() {
        // Account 11 has check "B" and an opening balance of 5; account 12 has check "A" and an
        // unbalanced reconciliation for 701. Ending row 0 stores it as enabled with current period
        // 701, its start period. It also locks startperiod#0 and writes one FIFO period data row
        // for account 11, matching its single balance.
        save("cal_accountparams", 91L, "costaccount", 11L, "endinitcheck", "B", "endcalinvcheck", "A");
        save("cal_accountparams", 92L, "costaccount", 12L, "endinitcheck", "A", "endcalinvcheck", "A");
        save("frm_reconciliation", 93L, "bizbookid", 12L, "periodid", 701L, "appnumber", "cal", "balanced", false);
        save("cal_balance", 94L, "costaccount", 11L, "material", 4001L, "period", 0, "periodendqty", new java.math.BigDecimal("5"));
        FormView v = savedForm();

        Host.selectEntryRows(v, "entry", 0);
        assertTrue(Host.itemClick(v, "btninit"));
        Host.doOperation(v, "edituiinit");
        DynamicObject stored = load("cal_sysctrlentity", v.getModel().getDataEntity().getLong("id"));
        assertTrue(stored.getDynamicObjectCollection("entry").get(0).getBoolean("isenabled"));
        assertEquals(701L, stored.getDynamicObjectCollection("entry").get(0).getLong("currentperiod.id"));
        assertEquals(Boolean.FALSE, v.isEnabled("startperiod#0"));
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("cal_fifoperioddata", "qty",
                new kd.bos.orm.query.QFilter("costaccount", "=", 11L).toArray()).size());

        // Under "A" the row is not enabled while the confirm is open. No shows the reconciliation
        // result form, and a later Yes enables the row.
        Host.selectEntryRows(v, "entry", 1);
        Host.doOperation(v, "edituiinit");
        assertEquals("存在对账不平的数据，请确认是否还要结束初始化？", v.getConfirms().get(0));
        assertFalse((Boolean) v.getModel().getValue("isenabled", 1));
        Host.answerConfirm(v, MessageBoxResult.No);
        assertEquals("frm_reconciliation_rst_fst", v.getShownForms().get(0).getFormId());
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue((Boolean) v.getModel().getValue("isenabled", 1));

        // With no rows selected, btninit reports false and the last notification asks for an entry
        // row.
        Host.selectEntryRows(v, "entry");
        assertFalse(Host.itemClick(v, "btninit"));
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("请选择分录行"));
    }

    /** Ending initialization for several rows computes the FIFO begin layers of each row's account. */
    @Test
    void endInitializationOfSeveralRowsComputesEachAccountsBeginData() {
        // Both rows are ended in one operation; the account ids of all FIFO rows, sorted, show one
        // row each for 11 and 12.
        save("cal_accountparams", 91L, "costaccount", 11L, "endinitcheck", "B", "endcalinvcheck", "A");
        save("cal_accountparams", 92L, "costaccount", 12L, "endinitcheck", "B", "endcalinvcheck", "A");
        save("cal_balance", 94L, "costaccount", 11L, "material", 4001L, "period", 0, "periodendqty", new java.math.BigDecimal("5"));
        save("cal_balance", 95L, "costaccount", 12L, "material", 4002L, "period", 0, "periodendqty", new java.math.BigDecimal("7"));
        FormView v = savedForm();

        Host.selectEntryRows(v, "entry", 0, 1);
        Host.doOperation(v, "edituiinit");
        List<DynamicObject> layers = kd.bos.servicehelper.QueryServiceHelper.query("cal_fifoperioddata", "costaccount", null);
        assertEquals(List.of(11L, 12L), layers.stream().map(l -> l.getLong("costaccount")).sorted().toList());
    }

    /** Under the new balance model the opening quantities of cal_bal must match the inventory's. */
    @Test
    void endInitializationComparesTheNewModelsBalanceWithTheInventory() {
        // Accounting system 301 links accounting org 101 to business org 102, and account 11
        // covers org 101. cal_bal holds 5 of material 4001 for storage org 102 and owner 101. With
        // no inventory balance, ending reports mismatched opening quantities and the row stays
        // disabled. After a matching im_invbalance of 5 is saved, the same operation enables it.
        param("new_balance_model", "true");
        saveWith(obj("bd_accountingsys", 301L), "bizorgentry", "bizacctorg", 101L, "bizorg", 102L);
        saveWith(load("cal_bd_costaccount", 11L), "orgentry", "org", 101L);
        save("cal_accountparams", 91L, "costaccount", 11L, "endinitcheck", "B", "endcalinvcheck", "C");
        save("cal_bal", 95L, "costaccount", 11L, "storageorgunit", 102L, "owner", 101L, "material", 4001L,
                "period", 202512, "endperiod", 202601, "baseqty_bal", new java.math.BigDecimal("5"));
        FormView v = savedForm();

        Host.selectEntryRows(v, "entry", 0);
        Host.doOperation(v, "edituiinit");
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("库存与核算的期初数量不一致"));
        assertFalse((Boolean) v.getModel().getValue("isenabled", 0));

        save("im_invbalance", 96L, "org", 102L, "ownertype", "bos_org", "owner", 101L, "material", 4001L,
                "period", 196912, "endperiod", 197001, "balancetype", "2", "endbaseqty", new java.math.BigDecimal("5"));
        Host.doOperation(v, "edituiinit");
        assertTrue((Boolean) v.getModel().getValue("isenabled", 0));
    }

    /** Undoing the end of initialization reopens the row and clears its current period. */
    @Test
    void undoEndOfInitialization() {
        // Undoing stores the row as disabled with no current period and unlocks startperiod#0. A
        // second undo on the now-disabled row reports it by its 1-based number, row 1 for index 0.
        save("cal_accountparams", 91L, "costaccount", 11L, "endinitcheck", "B", "endcalinvcheck", "A");
        FormView v = savedForm();
        Host.selectEntryRows(v, "entry", 0);
        Host.doOperation(v, "edituiinit");

        Host.selectEntryRows(v, "entry", 0);
        assertTrue(Host.itemClick(v, "btnuninit"));
        Host.doOperation(v, "edituiuninit");
        DynamicObject row = load("cal_sysctrlentity", v.getModel().getDataEntity().getLong("id")).getDynamicObjectCollection("entry").get(0);
        assertFalse(row.getBoolean("isenabled"));
        assertNull(row.get("currentperiod"));
        assertEquals(Boolean.TRUE, v.isEnabled("startperiod#0"));

        Host.doOperation(v, "edituiuninit");
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("第1行记录未启用"));
    }

    /** Saving with accounts that lack account parameters offers their editor; its close reports the save. */
    @Test
    void saveOffersAccountParams() {
        // Only account 11 has parameters. Answering Yes opens cal_accountparams with
        // costaccountids "12,", the missing id followed by a comma. Closing that child form posts
        // the save-success notice on this view.
        save("cal_accountparams", 91L, "costaccount", 11L, "endinitcheck", "B");
        FormView v = savedForm();
        Host.itemClick(v, "bar_save");
        assertEquals("需要设置账簿级参数，是否现在设置？", v.getConfirms().get(0));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("cal_accountparams", v.getShownForms().get(0).getFormId());
        assertEquals("12,", v.getShownForms().get(0).getCustomParam("costaccountids"));

        Host.close(Host.openShown(v));
        assertEquals("success: 保存成功。", v.getNotifications().get(v.getNotifications().size() - 1));
    }

    /** A start period with balance movements is frozen; its F7 offers the policy's period type. */
    @Test
    void startPeriodGuardAndF7() {
        // The F7 offers 701 and 702, not 801 of the other type. Once account 11 has a cal_balance
        // row in 202601, changing row 0's start period gives the existing-movement notice.
        FormView v = savedForm();
        ListShowParameter f7 = Host.f7(v, "startperiod", 0);
        assertEquals(List.of(701L, 702L), Host.listRows(f7));

        save("cal_balance", 95L, "calorg", 101L, "costaccount", 11L, "period", 202601);
        Host.setValue(v, "startperiod", 702L, 0);
        assertTrue(v.getNotifications().get(0).contains("存在收发数据"));
    }
}
