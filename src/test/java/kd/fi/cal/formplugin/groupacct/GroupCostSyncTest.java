/*
 * Tests the group cost sync log list and its two popups. Batch sync opens the sync panel. The
 * panel's OK writes one queued log for each legal account that cal_groupcostparam lists under the
 * chosen group account. Closelog checks the selected logs, then opens a reason form that writes
 * isclose and closereason back. Account F7s and filters are narrowed by account type (B for group,
 * A for legal) and by the parameter's entries.
 */
package kd.fi.cal.formplugin.groupacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * The group cost sync logs (cal_groupcostlog): group account 501 is fed by legal accounts 502 and
 * 503 of org 101; 504 is a legal account of another org; the group account's current period is
 * December 2026.
 */
class GroupCostSyncTest extends StoreFixture {
    /**
     * These are the bounds of period 601, which the panel copies into its date range once a group
     * account is chosen.
     */
    private static final Date BEGIN = new Date(1796083200000L);
    private static final Date END = new Date(1798675200000L);

    @BeforeEach
    void data() {
        save("bos_org", 101L);
        // All accounts share this non-itemised policy; the refusal test switches the group account
        // to an itemised one.
        save("cal_bd_calpolicy", 701L, "calbycostelement", false);
        save("cal_bd_costaccount", 501L, "calorg", 101L, "accountcosttype", "B", "status", "C", "enable", "1", "calpolicy", 701L);
        save("cal_bd_costaccount", 502L, "calorg", 101L, "accountcosttype", "A", "status", "C", "enable", "1", "calpolicy", 701L);
        save("cal_bd_costaccount", 503L, "calorg", 101L, "accountcosttype", "A", "status", "C", "enable", "1", "calpolicy", 701L);
        save("cal_bd_costaccount", 504L, "calorg", 999L, "accountcosttype", "A", "status", "C", "enable", "1", "calpolicy", 701L);
        save("bd_period", 601L, "begindate", BEGIN, "enddate", END);
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", 501L, "currentperiod", 601L);
        // The parameter links group account 501 to legal accounts 502 and 503. Account 504 is
        // never linked, so it must never appear in any list.
        DynamicObject param = obj("cal_groupcostparam", 1L, "groupcostaccount", 501L);
        param.getDynamicObjectCollection("entryentity").addNew().set("legalcostaccount", 502L);
        param.getDynamicObjectCollection("entryentity").addNew().set("legalcostaccount", 503L);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    private static ListView openLogs() {
        return openList("cal_groupcostlog");
    }

    /**
     * Returns the most recently shown form and fails if nothing has been shown.
     */
    private static FormShowParameter lastShown(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    @Test
    void batchSyncOpensThePanelWhoseQueuedMessageTheListShows() {
        ListView list = openLogs();
        Host.doOperation(list, "batchsync");
        assertEquals("cal_groupcost_syncpanel", lastShown(list).getFormId());
        assertEquals(ShowType.Modal, lastShown(list).getOpenStyle().getShowType());

        // The panel is opened as the list's child, so closing it reports back to the list.
        FormView panel = Host.openShown(list);
        Host.setValue(panel, "groupaccount", 501L);
        Host.setValue(panel, "mulbillobject", "cal_costrecord");
        Host.click(panel, "btnok");
        assertTrue(panel.isClosed());
        assertTrue(list.getNotifications().get(0).startsWith("success: 同步申请已排队"), list.getNotifications().toString());
    }

    @Test
    void okQueuesOneSyncLogPerLegalAccountOfTheGroupAccount() {
        FormView panel = Host.open("cal_groupcost_syncpanel");
        // Without a group account, OK only shows a tip and writes no log.
        Host.click(panel, "btnok");
        assertEquals("tip: 请选择集团成本账簿。", panel.getNotifications().get(0));

        Host.setValue(panel, "groupaccount", 501L);
        assertEquals(BEGIN, panel.getModel().getValue("daterange_startdate"));
        assertEquals(END, panel.getModel().getValue("daterange_enddate"));
        Host.setValue(panel, "mulbillobject", "cal_costrecord");
        // Bill numbers are typed with a space between them and stored comma-joined as "CR-1,CR-2".
        Host.setValue(panel, "billnos", "CR-1 CR-2");
        Host.click(panel, "btnok");

        // Sorting by legal account fixes the order as 502 and then 503.
        List<DynamicObject> logs = Store.query("cal_groupcostlog", "legalcostaccount,groupcostacctount,startdate,enddate,billentities,billnos,isclose",
                null, "legalcostaccount", -1);
        assertEquals(2, logs.size());
        assertEquals(502L, logs.get(0).getLong("legalcostaccount"));
        assertEquals(503L, logs.get(1).getLong("legalcostaccount"));
        assertEquals(501L, logs.get(1).getLong("groupcostacctount"));
        assertEquals(BEGIN, logs.get(0).get("startdate"));
        assertEquals("cal_costrecord", logs.get(0).getString("billentities"));
        assertEquals("CR-1,CR-2", logs.get(0).getString("billnos"));
        // The return data tells the caller that the panel was confirmed.
        assertEquals("btnok", panel.getReturnData());
    }

    @Test
    void anItemisedGroupAccountFedByANonItemisedOneIsRefused() {
        save("cal_bd_calpolicy", 702L, "calbycostelement", true);
        // Re-saving 501 under itemised policy 702 leaves the legal accounts on non-itemised 701,
        // so the panel refuses and writes no log.
        save("cal_bd_costaccount", 501L, "calorg", 101L, "accountcosttype", "B", "status", "C", "enable", "1", "calpolicy", 702L);
        FormView panel = Host.open("cal_groupcost_syncpanel");
        Host.setValue(panel, "groupaccount", 501L);
        Host.setValue(panel, "mulbillobject", "cal_costrecord");
        Host.click(panel, "btnok");
        assertEquals("error: 不支持集团成本账簿为分项，法人成本账簿为不分项的场景。", panel.getNotifications().get(0));
        assertTrue(Store.query("cal_groupcostlog", "id", null, null, -1).isEmpty());
    }

    @Test
    void closeLogRefusesAClosedLogAndAsksTheReasonForOpenOnes() {
        save("cal_groupcostlog", 801L, "isclose", false);
        save("cal_groupcostlog", 802L, "isclose", false);
        save("cal_groupcostlog", 803L, "isclose", true);
        ListView list = openLogs();
        // The selection contains closed log 803, so the whole operation is refused and no form
        // opens.
        Host.selectRows(list, 801L, 803L);
        Host.doOperation(list, "closelog");
        assertTrue(list.getNotifications().get(0).startsWith("exception: 勾选的记录存在非警告类或是否关闭为是的数据"));
        assertTrue(list.getShownForms().isEmpty());

        Host.selectRows(list, 801L, 802L);
        Host.doOperation(list, "closelog");
        assertEquals("cal_grouplosesynlogreason", lastShown(list).getFormId());
        assertEquals("cal_groupcostlog", lastShown(list).getCustomParam("entityName"));
    }

    @Test
    void theReasonFormClosesTheChosenLogsWithTheReason() {
        save("cal_groupcostlog", 801L, "isclose", false);
        save("cal_groupcostlog", 802L, "isclose", false);
        save("cal_groupcostlog", 803L, "isclose", false);
        ListView list = openLogs();
        Host.selectRows(list, 801L, 802L);
        Host.doOperation(list, "closelog");
        FormView reason = Host.openShown(list);
        // A locale value with no text counts as an empty reason.
        Host.setValue(reason, "closereason", new OrmLocaleValue());
        Host.click(reason, "btnok");
        assertEquals("error: 关闭原因不能为空。", reason.getNotifications().get(0));

        OrmLocaleValue text = new OrmLocaleValue();
        text.put("zh_CN", "重复同步");
        Host.setValue(reason, "closereason", text);
        Host.click(reason, "btnok");
        assertTrue(reason.isClosed());
        // The two selected logs get isclose and the reason, while the unselected 803 stays open.
        assertEquals("1", Store.load("cal_groupcostlog", 801L).getString("isclose"));
        assertEquals("重复同步", Store.load("cal_groupcostlog", 802L).getString("closereason"));
        assertFalse(Store.load("cal_groupcostlog", 803L).getBoolean("isclose"));
    }

    @Test
    void accountFiltersOfTheLogListKeepTheUsersOrgsAndTheAccountKind() {
        ListView list = openLogs();
        // Legal accounts are limited to type A of org 101, so 504 of org 999 is left out; the
        // group filter lists only type B.
        assertEquals(List.of(502L, 503L), ids("cal_bd_costaccount", Host.filterF7(list, "legalcostaccount.name")));
        assertEquals(List.of(501L), ids("cal_bd_costaccount", Host.filterF7(list, "groupcostacctount.name")));
    }

    @Test
    void thePanelLinksItsFieldsAndLimitsTheLegalAccountsToTheGroupsOnes() {
        FormView panel = Host.open("cal_groupcost_syncpanel");
        // Until a group account is chosen, the legal F7 returns null and shows a tip.
        assertNull(Host.f7(panel, "legalaccount", 0));
        assertEquals("tip: 请选择集团成本账簿。", panel.getNotifications().get(0));
        Host.setValue(panel, "groupaccount", 501L);
        assertEquals(List.of(502L, 503L), Host.listRows(Host.f7(panel, "legalaccount", 0)));
        assertEquals(List.of(501L), Host.listRows(Host.f7(panel, "groupaccount", 0)));

        Host.setValue(panel, "mulbillobject", "cal_costadjustbill");
        // Choosing cost adjustment bills also adds the standard cost difference bill, enables the
        // creation type and disables the business entity objects.
        assertEquals("cal_costadjustbill,cal_stdcostdiffbill", panel.getModel().getValue("mulbillobject"));
        assertTrue(panel.isEnabled("mulcreatetype"));
        assertFalse(panel.isEnabled("bizentityobjects"));
    }
}
