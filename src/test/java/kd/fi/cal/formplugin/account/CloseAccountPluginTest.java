/*
 * Tests the cal_closeaccount form on the account fixture. Its entry lists owners 102 and 103 with
 * a close date derived from account 401's current period. doaccount and undoaccount close and
 * reopen the selected rows, and lastClose reads each owner's latest close back from the store.
 * close_account_batch_size is 10 where the form is expected to close directly and 2 where a
 * background task closes and notifies. Confirms, notifications, shown forms and the progress bar
 * are read back from the view after each click or operation.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.util.DateUtils;

class CloseAccountPluginTest extends AccountFixture {

    /**
     * Only the row marked isleaf counts, so an owner's earlier closes are ignored. The result is
     * null when the owner has no close at all.
     */
    private static Date lastClose(long owner) {
        DynamicObject[] leaf = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,closedate",
                new QFilter("owner", "=", owner).and("isleaf", "=", true).toArray());
        return leaf.length == 0 ? null : leaf[0].getDate("closedate");
    }

    @Test
    void listsOwnersWithCloseDatesAndClosesThemAtOnce() {
        param("close_account_batch_size", "10");
        FormView v = Host.open("cal_closeaccount");
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(102L, ((DynamicObject) v.getModel().getValue("owner", 0)).getLong("id"));
        // The proposed close date is the start of the last day of period 701: 31 Jan 2026 00:00.
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), v.getModel().getValue("closedate", 0));
        assertNull(v.getModel().getValue("lastclosedate", 0));

        // Rows 0 and 1 are owners 102 and 103, in that order.
        Host.selectEntryRows(v, "entryentity", 0, 1);
        Host.doOperation(v, "doaccount");
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), lastClose(102L));
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), lastClose(103L));
        // The result codes the tests expect: A after a close, B when refused, C after a reverse
        // close and D when there is nothing to reverse.
        assertEquals("A", v.getModel().getValue("result", 1));
        // The row's last close date is refreshed from the store after closing.
        assertEquals(lastClose(103L), v.getModel().getValue("lastclosedate", 1));

        // Closing again on the same date is refused on the row.
        Host.doOperation(v, "doaccount");
        assertEquals("B", v.getModel().getValue("result", 0));
        assertEquals("货主“org102”已关账。", v.getModel().getValue("log", 0));
    }

    @Test
    void atTheBatchSizeTheCloseTaskClosesAndNotifies() {
        param("close_account_batch_size", "2");
        FormView v = Host.open("cal_closeaccount");
        Host.selectEntryRows(v, "entryentity", 0, 1);
        Host.doOperation(v, "doaccount");
        // The task row's message is the assertion message, so a failed task shows its reason.
        assertEquals("COMPLETED", Store.query("sch_task", "status,message", null, null, -1).get(0).getString("status"), Store.query("sch_task", "status,message", null, null, -1).get(0).getString("message"));
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), lastClose(102L));
        assertEquals("2个货主关账成功。请到“关账”页面查看详细日志",
                Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
        // The task let the owners' locks go.
        assertTrue(kd.bos.dlock.DLock.createReentrant("CloseAccount102", "").tryLock());
    }

    @Test
    void reverseCloseGoesBackToTheCloseBeforeAndAsksAfterARecentCalculation() {
        param("close_account_batch_size", "10");
        // Owner 102 has two closes: 15 Jan, older, and 31 Jan, the leaf. Reversing should make 15
        // Jan the leaf again.
        save("cal_closeaccounttable", 901L, "owner", 102L, "closedate", date(1, 15), "isleaf", false);
        save("cal_closeaccounttable", 902L, "owner", 102L, "closedate", date(1, 31), "isleaf", true);
        FormView v = Host.open("cal_closeaccount");
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "undoaccount");
        assertEquals(date(1, 15), lastClose(102L));
        assertEquals("C", v.getModel().getValue("result", 0));

        // A cost calculation of org 101 in the last day: the user must confirm first.
        save("aca_calcreport", 951L, "org", 101L, "type", "2", "billtype", "2", "calcdate", new Date());
        Host.doOperation(v, "undoaccount");
        assertEquals(1, v.getConfirms().size());
        assertTrue(v.getConfirms().get(0).startsWith("org101："), v.getConfirms().get(0));
        // Until the confirm is answered, the close on 15 Jan stays.
        assertEquals(date(1, 15), lastClose(102L));
        Host.answerConfirm(v, kd.bos.form.MessageBoxResult.Yes);
        // Yes reverses the 15 Jan close too, leaving owner 102 with no close.
        assertNull(lastClose(102L));

        // Owner 103 never closed: nothing to reverse.
        Host.selectEntryRows(v, "entryentity", 1);
        Host.doOperation(v, "undoaccount");
        assertEquals("D", v.getModel().getValue("result", 1));
    }

    @Test
    void logListToolbarAndProgress() {
        FormView v = Host.open("cal_closeaccount");
        Host.itemClick(v, "bar_querylog");
        // With no row selected, the log button only shows a tip.
        assertTrue(v.getNotifications().contains("tip: 请选择要执行的数据。"));
        Host.selectEntryRows(v, "entryentity", 1);
        Host.itemClick(v, "bar_querylog");
        kd.bos.list.ListShowParameter shown = (kd.bos.list.ListShowParameter) v.getShownForms().get(0);
        assertEquals("cal_closeaccountlog", shown.getBillFormId());
        // The log list is filtered by the ids of the selected owners: row 1 is owner 103.
        assertEquals("(owner in (103))", shown.getCustomParam("filter"));

        kd.bos.form.control.ProgressBar bar = v.getControl("progressbarap");
        bar.poll();
        // Before any run, one poll gives the not-started text.
        assertEquals(" 未开始 ", bar.getText());
        // The bar reads the page cache. With startprogress set and progress 100, poll returns 100,
        // shows the finished text and hides the bar.
        v.getPageCache().put("startprogress", "true");
        v.getPageCache().put("progress", "100");
        assertEquals(100, bar.poll());
        assertEquals(" 完成 ", bar.getText());
        assertFalse(v.isVisible("progressbarap"));
    }

    @Test
    void untickedUnauditedBillCheckAsksBeforeClosingAndTickAllTicksTheChecks() {
        param("close_account_batch_size", "10");
        save("cal_datacheck_item", 91L, "number", "C1", "checkstatus", "A");
        // The check item is disabled in the close task's entry, so the form lists it unticked.
        saveWith(obj("cal_datacheck_task", 1255063777360084992L, "purpose", "close"), "entryentity", "checkitem", 91L,
                "entryenable", false, "level", "1");

        FormView v = Host.open("cal_closeaccount");
        assertEquals(1, v.getModel().getEntryRowCount("checkentry"));
        assertEquals(false, v.getModel().getValue("ischeck", 0));
        Host.selectEntryRows(v, "entryentity", 0);
        // With the unbilled check unticked, doaccount asks first and closes nothing until the
        // answer.
        Host.doOperation(v, "doaccount");
        assertEquals(1, v.getConfirms().size());
        assertNull(lastClose(102L));
        Host.answerConfirm(v, kd.bos.form.MessageBoxResult.Yes);
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), lastClose(102L));

        // With the check ticked, bills are checked instead and no confirm comes.
        Host.itemClick(v, "openall");
        assertEquals(true, v.getModel().getValue("ischeck", 0));
        Host.selectEntryRows(v, "entryentity", 1);
        Host.doOperation(v, "doaccount");
        // The count is still one, the earlier confirm, so this close asked nothing.
        assertEquals(1, v.getConfirms().size());
        assertEquals(DateUtils.getDayStartTime(lastDay(1)), lastClose(103L));
        Host.itemClick(v, "closeall");
        assertEquals(false, v.getModel().getValue("ischeck", 0));
    }

    @Test
    void orgF7OffersTheAccountingOrgsOfTheSystems() {
        FormView v = Host.open("cal_closeaccount");
        // Only org 101 is an accounting org in system 201. Orgs 102 and 103 appear only as
        // business orgs, so they are not offered.
        assertEquals(java.util.List.of(101L), Host.listRows(Host.f7(v, "mulcalorg", 0)));
    }
}
