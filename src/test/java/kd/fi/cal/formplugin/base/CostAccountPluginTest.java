/*
 * Checks how the cost account bill derives and guards its fields. newAccount fills org, system and
 * book type on a new bill; account() and the ranges saved here set up accounts already in use. The
 * scenarios cover group cost type derivation, profit center books, locked book types, element
 * quantity rules, owner-range saves that send ranges back for re-audit, owner loading, and
 * selection lists.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostAccountPluginTest extends BaseFixture {

    /**
     * Org is set first because a new calc org clears the system and book type, as
     * bookTypeDerivesGroupCostType shows.
     */
    private static FormView newAccount(long bookType) {
        FormView v = openAccount(null);
        Host.setValue(v, "calorg", 101L);
        Host.setValue(v, "calsystem", 201L);
        Host.setValue(v, "booktype", bookType);
        return v;
    }

    private static Set<Long> owners(FormView v) {
        // A set ignores row order and duplicate owners.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : v.getModel().getEntryEntity("orgentry")) {
            ids.add(row.getLong("org"));
        }
        return ids;
    }

    @Test
    void bookTypeDerivesGroupCostType() {
        // With the range parameter on, the range tab and the add-owner bar are visible.
        param("accountrange_enable", 0L, "true");
        FormView v = newAccount(301L);
        assertEquals("A", v.getModel().getValue("accountcosttype"));
        assertTrue(v.isVisible("tabpageap1"));
        assertTrue(v.isVisible("advconbaritemap2"));

        // 101 is a leaf of system 201, so a cumulative book is kept as D.
        Host.setValue(v, "booktype", BOOK_B);
        assertEquals("D", v.getModel().getValue("accountcosttype"));

        // Once unit 103 accounts for itself, 101 has an accounting org below it: B stays, and
        // the divide basis is preset to 5.
        DynamicObject sys = BusinessDataServiceHelper.loadSingle(201L, "bd_accountingsys");
        DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
        row.set("bizacctorg", 103L);
        row.set("bizorg", 103L);
        SaveServiceHelper.save(new DynamicObject[] {sys});
        // Switching to 301 and back makes the derivation run again against the system saved above.
        Host.setValue(v, "booktype", 301L);
        Host.setValue(v, "booktype", BOOK_B);
        assertEquals("B", v.getModel().getValue("accountcosttype"));
        assertEquals(5L, ((DynamicObject) v.getModel().getValue("dividebasis")).getLong("id"));

        // A new calc org clears the accounting system and with it the book type.
        Host.setValue(v, "calorg", 102L);
        assertNull(v.getModel().getValue("calsystem"));
        assertNull(v.getModel().getValue("booktype"));
        // The cleared cost type reads back as an empty string, not null.
        assertEquals("", v.getModel().getValue("accountcosttype"));
    }

    @Test
    void profitCenterBookNeedsTheOrgsProfitCenterAccounting() {
        FormView v = newAccount(302L);
        // Without profit center inventory accounting for org 101, book type C is refused and the
        // field is left empty.
        assertNull(v.getModel().getValue("booktype"));
        assertTrue(v.getNotifications().contains("error: 当前核算组织未启用利润中心存货核算，不允许创建利润中心成本账簿。"));

        param("profitcenter_enable", 101L, "true");
        Host.setValue(v, "booktype", 302L);
        // Once the parameter is set for org 101, C is accepted, the account is forced to non-main
        // with the flag locked, and the profit center tab shows.
        assertEquals("C", v.getModel().getValue("accountcosttype"));
        assertEquals(Boolean.FALSE, v.getModel().getValue("ismainaccount"));
        assertFalse(v.isEnabled("ismainaccount"));
        assertTrue(v.isVisible("tabpageap"));
    }

    @Test
    void bookTypeNeedsAccountingSystem() {
        FormView v = openAccount(null);
        Host.setValue(v, "booktype", 301L);
        // Without an accounting system, setting a book type is rejected as an exception
        // notification.
        assertTrue(v.getNotifications().contains("exception: 请先选择核算体系。"));
    }

    @Test
    void groupTypeChangeRefusedOnceRangesUseTheAccount() {
        account(401L, 301L, "1", 101L);
        save("cal_bd_calrange", 501L, "costaccount", 401L, "status", "C", "enable", "1");
        FormView v = openAccount(401L);
        // A range using account 401 marks it as referenced; subelementqtyact is then locked.
        assertFalse(v.isEnabled("subelementqtyact"));

        Host.setValue(v, "booktype", 302L);
        assertTrue(v.getNotifications().contains("exception: 成本账簿已被引用，不允许修改“成本账簿类别”的“账簿类别”。"));
        // The book type change to a different group type is refused and the value goes back to
        // 301.
        assertEquals(301L, ((DynamicObject) v.getModel().getValue("booktype")).getLong("id"));

        // Another book type of the same group type is allowed.
        save("cal_bd_accounttype", 303L, "groupcosttype", "A");
        Host.setValue(v, "booktype", 303L);
        assertEquals(303L, ((DynamicObject) v.getModel().getValue("booktype")).getLong("id"));
    }

    @Test
    void elementQtyByActualCostNeedsPolicyWithCostElements() {
        FormView v = newAccount(301L);
        Host.setValue(v, "subelementqtyact", true);
        // Without a policy the check reverts the value and posts an error.
        assertEquals(false, v.getModel().getValue("subelementqtyact"));
        assertTrue(v.getNotifications().contains("error: 请先选择核算政策。"));

        save("cal_bd_calpolicy", 601L, "calbycostelement", false);
        Host.setValue(v, "calpolicy", 601L);
        Host.setValue(v, "subelementqtyact", true);
        // A policy that does not calculate by cost element also reverts it.
        assertEquals(false, v.getModel().getValue("subelementqtyact"));

        save("cal_bd_calpolicy", 602L, "calbycostelement", true);
        Host.setValue(v, "calpolicy", 602L);
        Host.setValue(v, "subelementqtyact", true);
        // Only policy 602, with calbycostelement true, lets the value stay true.
        assertEquals(true, v.getModel().getValue("subelementqtyact"));
    }

    @Test
    void saveChecksOwnerRange() {
        param("accountrange_enable", 0L, "true");
        FormView v = newAccount(301L);
        // With no owner rows, save returns null and shows a tip.
        assertNull(Host.doOperation(v, "save"));
        assertTrue(v.getNotifications().contains("tip: 货主范围必须至少有一条不为空的分录。"));

        v.getModel().createNewEntryRow("orgentry");
        // A blank owner row does not count, so nothing reaches the store.
        assertNull(Host.doOperation(v, "save"));
        assertTrue(Store.query("cal_bd_costaccount", "id", null, null, -1).isEmpty());

        int row = v.getModel().createNewEntryRow("orgentry");
        // Filling org 102 into a row is enough for the save to succeed.
        Host.setValue(v, "org", 102L, row);
        assertTrue(Host.doOperation(v, "save").isSuccess());
        assertEquals(1, Store.query("cal_bd_costaccount", "id", null, null, -1).size());
    }

    @Test
    void savedOwnerChangeSendsRangesToReaudit() {
        param("accountrange_enable", 0L, "true");
        account(401L, 301L, "1", 101L);
        save("cal_bd_calrange", 501L, "costaccount", 401L, "status", "C", "enable", "1");
        save("cal_bd_calrange", 502L, "costaccount", 401L, "status", "C", "enable", "1");
        FormView v = openAccount(401L);
        int row = v.getModel().createNewEntryRow("orgentry");
        Host.setValue(v, "org", 102L, row);
        assertTrue(Host.doOperation(v, "save").isSuccess());

        // Adding owner 102 to an account in use sends its audited ranges back to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(501L, "cal_bd_calrange").getString("status"));
        ListShowParameter shown = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("cal_bd_calrange", shown.getBillFormId());
        assertEquals(101L, (Long) shown.getCustomParam("headcalorgid"));
        // The range list opens for head org 101 and lists exactly 501 and 502.
        assertEquals(Set.of(501L, 502L), new HashSet<>(Host.listRows(shown)));

        // The range list refuses to close until the ranges are audited again.
        FormView ranges = Host.openShown(v);
        // The range list refuses to close until both ranges are audited again.
        assertFalse(Host.close(ranges));
        for (long id : new long[] {501L, 502L}) {
            DynamicObject range = BusinessDataServiceHelper.loadSingle(id, "cal_bd_calrange");
            range.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[] {range});
        }
        assertTrue(Host.close(ranges));
        assertFalse(v.getNotifications().stream().anyMatch(n -> n.startsWith("exception")));

        // A save that keeps the owners sends nothing.
        FormView again = openAccount(401L);
        Host.doOperation(again, "save");
        // When the owners are unchanged, save opens no range list.
        assertTrue(again.getShownForms().isEmpty());
    }

    @Test
    void ownersLoadFromAccountingSystemOnce() {
        FormView v = openAccount(null);
        Host.doOperation(v, "loadcalsys");
        // loadcalsys needs both the calc org and the accounting system.
        assertTrue(v.getNotifications().contains("tip: 请输入核算组织和核算体系。"));

        v = newAccount(301L);
        int row = v.getModel().createNewEntryRow("orgentry");
        Host.setValue(v, "org", 102L, row);
        Host.doOperation(v, "loadcalsys");
        // The units of system 201 are merged with the manual 102, with no duplicate rows.
        assertEquals(Set.of(101L, 102L, 103L), owners(v));
        Host.doOperation(v, "loadcalsys");
        // A second load adds no rows, so the count stays at 3.
        assertEquals(3, v.getModel().getEntryRowCount("orgentry"));
    }

    @Test
    void selectionListsFollowOrgAndSettings() {
        save("bd_accountingsys", 202L, "enable", "0", "status", "C");
        FormView v = newAccount(301L);
        // The disabled system 202 is left out; only 201 is offered.
        assertEquals(List.of(201L), Host.listRows(Host.f7(v, "calsystem", -1)));

        // Without group cost, neither cumulative books nor, with profit centers off, type C.
        assertEquals(List.of(301L), Host.listRows(Host.f7(v, "booktype", -1)));
        DynamicObject setting = obj("cal_setting", 683799445774680063L, "groupcostenable", true, "groupcostmodel", "L");
        SaveServiceHelper.save(new DynamicObject[] {setting});
        // Enabling group cost in the settings adds book type B to the list.
        assertEquals(Set.of(301L, BOOK_B), new HashSet<>(Host.listRows(Host.f7(v, "booktype", -1))));

        save("bd_profitcentermapping", 701L, "org", 101L, "profitcenter", 104L, "billstatus", "C", "cal", true);
        save("bd_profitcentermapping", 702L, "org", 101L, "profitcenter", 103L, "billstatus", "A", "cal", true);
        // Only the audited mapping (701) gives its profit center; 702 with status A is left out.
        assertEquals(List.of(104L), Host.listRows(Host.f7(v, "profitcenter", 0)));

        // Quick-adding a book type opens the new form as a modal.
        assertEquals(ShowType.Modal, Host.quickAddNew(v, "booktype").getOpenStyle().getShowType());
    }

    @Test
    void newBillFlagLastsUntilClose() {
        FormView v = openAccount(null);
        Host.doOperation(v, "new");
        // The new operation sets the flag, and closing the bill removes it.
        assertEquals("1", AppCache.get("cal").get("1_costaccount_new_bar", String.class));
        assertTrue(Host.close(v));
        assertNull(AppCache.get("cal").get("1_costaccount_new_bar", String.class));
    }
}
