/*
 * Drives the settle-account form through Host: it opens the form, selects entry rows, clicks
 * toolbar items and answers confirms. After each step it checks account 401's stored current
 * period, the stored workflow messages, and the view's notifications, confirms and shown forms.
 * openWithCheck saves the account's end-of-period check code before each open. The tests show
 * settling moving the period forward one step and unsettling moving it back, so they assert period
 * ids 701, 702 and 703 in turn.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.fi.cal.common.helper.PeriodHelper;

class SettleAccountPluginTest extends AccountFixture {

    /**
     * Reads the period through PeriodHelper rather than from the form's row, so assertions see
     * what settling or unsettling stored even before the view is refreshed.
     */
    private static long currentPeriod() {
        return PeriodHelper.getCurrentPeriod(401L).getLong("id");
    }

    /**
     * Tests read these messages by position, so the order of settle and unsettle clicks within one
     * test fixes which index holds which message.
     */
    private static List<DynamicObject> messages() {
        return Store.query("wf_msg_message", "title,content", null, null, -1);
    }

    /**
     * Row 0 is selected so toolbar actions have a target. The codes used in the tests: with "B"
     * and no unbalanced reconciliation the settle goes straight through; "A" asks when
     * reconciliation is unbalanced; "C" opens the result form and settles nothing.
     */
    private static FormView openWithCheck(String endAccountCheck) {
        saveWith(obj("cal_accountparamssetting", 601L), "entry", "costaccount", 401L, "endaccountcheck", endAccountCheck);
        FormView v = Host.open("cal_settleaccount");
        Host.selectEntryRows(v, "entryentity", 0);
        return v;
    }

    @Test
    void listsAccountsWithTheirPeriodAndSettlesThenUnsettles() {
        // The view only gives a tip that the request was submitted, so the test clicks btn_refresh
        // before reading the row's new period of 702.
        FormView v = openWithCheck("B");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(401L, ((DynamicObject) v.getModel().getValue("costaccount", 0)).getLong("id"));
        assertEquals(701L, ((DynamicObject) v.getModel().getValue("period", 0)).getLong("id"));

        Host.itemClick(v, "btn_settleaccount");
        assertEquals(702L, currentPeriod());
        assertEquals("成本账簿“CA401”结账完成", messages().get(0).getString("content"));
        assertTrue(v.getNotifications().contains("tip: 结账请求已提交处理，请查看日志或刷新界面。"));

        Host.itemClick(v, "btn_refresh");
        assertEquals(702L, ((DynamicObject) v.getModel().getValue("period", 0)).getLong("id"));
        Host.itemClick(v, "btn_unsettleaccount");
        assertEquals(701L, currentPeriod());
        assertEquals("成本账簿“CA401”反结账完成", messages().get(1).getString("content"));
    }

    @Test
    void unbalancedReconciliationAsksOrShowsTheResult() {
        // An unbalanced reconciliation of account 401 in period 701 under check "A" stops the
        // settle at a confirm, with the period still 701. Answering No opens the reconciliation
        // result form, and a Yes answer then settles to 702.
        save("frm_reconciliation", 1L, "bizbookid", 401L, "periodid", 701L, "appnumber", "cal", "balanced", false);
        FormView v = openWithCheck("A");
        Host.itemClick(v, "btn_settleaccount");
        assertEquals(701L, currentPeriod());
        assertEquals("存在对账不平的数据，请确认是否要结账？", v.getConfirms().get(0));
        Host.answerConfirm(v, MessageBoxResult.No);
        assertEquals("frm_reconciliation_rst_fst", v.getShownForms().get(0).getFormId());
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals(702L, currentPeriod());

        // With check "C" the result page opens and nothing is settled.
        Store.delete("cal_accountparamssetting", 601L);
        // Setting 601 is removed just above before openWithCheck saves it again with check "C".
        // The new unbalanced row is for 702, the period the Yes answer reached, so the period
        // staying at 702 shows nothing was settled.
        save("frm_reconciliation", 2L, "bizbookid", 401L, "periodid", 702L, "appnumber", "cal", "balanced", false);
        FormView c = openWithCheck("C");
        Host.itemClick(c, "btn_settleaccount");
        assertEquals("frm_reconciliation_rst_fst", c.getShownForms().get(0).getFormId());
        assertEquals(702L, currentPeriod());
    }

    @Test
    void unsettleStopsAtTheLedgerPeriodThenBeforeTheMigrationPeriod() {
        // The migration period is 202601, the period 701 the account sits in. A ledger book on
        // period type 601, current at 701, is tied to account 401 through b_relatebook. The first
        // unsettle fails on the ledger rule; after the book is deleted, the second fails on the
        // migration rule, and the errors arrive in that order.
        param("PrePeriodImBillSyncPeriod", "202601");
        DynamicObject book = obj("gl_accountbook", 1L, "enable", "1", "periodtype", 601L, "curperiod", 701L);
        book.getDynamicObjectCollection("b_entry").addNew().getDynamicObjectCollection("b_relatebook").addNew().set("fbasedataid", 401L);
        Store.save(book);
        FormView v = openWithCheck("B");
        Host.itemClick(v, "btn_unsettleaccount");
        Store.delete("gl_accountbook", 1L);
        Host.itemClick(v, "btn_unsettleaccount");
        assertEquals(List.of("error: 成本账簿“CA401”当前期间不能小于总账当前会计期间。",
                "error: 成本账簿“CA401”不允许反结账至迁移数据生成之前。"), v.getNotifications());
    }

    @Test
    void unsettleChecksEveryBookOfAPolicyAgainstTheLedger() {
        // CA402 of the same policy is a period ahead; only CA401 is tied to the ledger book in 701.
        save("cal_bd_costaccount", 402L, "number", "CA402", "name", "CA402", "calorg", 101L, "calpolicy", 501L, "enable", "1");
        // Account 402 of the same policy sits at 702 in system control 801. When both rows are
        // unsettled, only CA401 gets the ledger error, because the book links 401 alone.
        saveWith(load("cal_sysctrlentity", 801L), "entry", "costaccount", 402L, "isenabled", true, "startperiod", 701L,
                "currentperiod", 702L);
        DynamicObject book = obj("gl_accountbook", 1L, "enable", "1", "periodtype", 601L, "curperiod", 701L);
        book.getDynamicObjectCollection("b_entry").addNew().getDynamicObjectCollection("b_relatebook").addNew().set("fbasedataid", 401L);
        Store.save(book);
        FormView v = Host.open("cal_settleaccount");
        Host.selectEntryRows(v, "entryentity", 0, 1);
        Host.itemClick(v, "btn_unsettleaccount");
        assertEquals(List.of("error: 成本账簿“CA401”当前期间不能小于总账当前会计期间。"), v.getNotifications());
    }

    @Test
    void settleTaskSkipsAnAccountBusyElsewhere() throws InterruptedException {
        // The lock is taken on another thread that then ends without releasing it, so the key is
        // held elsewhere when the task runs here. The task skips the account, leaving period 701
        // and posting the busy message. forceUnlock then frees the key, which would otherwise stay
        // held.
        Thread other = new Thread(() -> DLock.create("settleaccount_cal401", "").tryLock());
        other.start();
        other.join();
        dispatch("kd.fi.cal.formplugin.account.SettleAccountTask", "param", "{\"costAccountId\":401,\"costAccountName\":\"CA401\"}",
                "isSettle", true, "backgroundInvoke", true);
        DLock.forceUnlock("settleaccount_cal401");
        assertEquals(701L, currentPeriod());
        assertEquals("成本账簿“CA401”正在结账或反结账，请稍后再试。", messages().get(0).getString("content"));
    }

    @Test
    void logListFiltersToolbarAndSchemeGuard() {
        // With no row selected, querying the log and saving a scheme each give a tip instead of
        // acting. After a row is selected, the log list opens filtered to the selected account
        // ids.
        FormView v = Host.open("cal_settleaccount");
        Host.itemClick(v, "bar_querylog");
        assertTrue(v.getNotifications().contains("tip: 请选择要执行的数据。"));
        Host.doOperation(v, "savescheme");
        assertTrue(v.getNotifications().contains("tip: 请选择需要结账的成本账簿。"));

        Host.selectEntryRows(v, "entryentity", 0);
        Host.itemClick(v, "bar_querylog");
        ListShowParameter log = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("cal_settleaccountlog", log.getBillFormId());
        assertEquals("(costaccount in (401))", log.getCustomParam("filter"));

        // Only enabled accounts of the system control are offered; choosing orgs clears the accounts.
        save("cal_bd_costaccount", 402L, "calorg", 101L, "enable", "1");
        // Account 402 is enabled for org 101 but has no system-control row, so the F7 still offers
        // only 401. Setting mulcalorg then empties the chosen accounts.
        assertEquals(List.of(401L), Host.listRows(Host.f7(v, "mulcostaccount", 0)));
        v.getModel().getEntryEntity("mulcostaccount").addNew().set("fbasedataid", 401L);
        DynamicObjectCollection orgs = new DynamicObjectCollection(v.getModel().getEntryEntity("mulcalorg").getDynamicObjectType(), null);
        orgs.addNew().set("fbasedataid", 101L);
        Host.setValue(v, "mulcalorg", orgs);
        assertEquals(0, v.getModel().getEntryRowCount("mulcostaccount"));

        // Before any run, the bar polls 0 and its text keeps its leading and trailing spaces.
        kd.bos.form.control.ProgressBar bar = v.getControl("progressbarap");
        assertEquals(0, bar.poll());
        assertEquals(" 未开始 ", bar.getText());
    }

    @Test
    void aPeriodMovedSinceTheListAsksBeforeSettling() {
        // System control 801 is saved with 702 after the form listed the account at 701. Settling
        // then asks to go on from 2026-02 to 2026-03 without changing the period, and Yes settles
        // to 703.
        FormView v = openWithCheck("B");
        DynamicObject ctrl = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(801L, "cal_sysctrlentity");
        ctrl.getDynamicObjectCollection("entry").get(0).set("currentperiod", 702L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ctrl});

        Host.itemClick(v, "btn_settleaccount");
        assertEquals("CA401：从2026-02结账到2026-03\r\n是否继续结账？", v.getConfirms().get(0));
        assertEquals(702L, currentPeriod());
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals(703L, currentPeriod());
    }
}
