/*
 * Drives the initial costing bill form cal_initbill through Host and checks its model, field
 * states, notifications and opened forms after each user step. initBillData saves one shared
 * org-101 setup before every test. It holds main cost account 401, whose default range 661 has
 * type B and whose range 662 of type D lists material 32. loginOrg puts the request's org back
 * afterwards. The tests open the form, set values or click items in the order a user would, then
 * read the results; amount turns decimals into plain strings so they compare as text.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.DateUtils;

class InitCalBillEditPluginTest extends BillFixture {

    /**
     * Later assertions depend on these ids: org 101, currency 1 with two decimals, account 401
     * using policy 601 and divide basis 651, default range 661 of type B, range 662 of type D
     * whose entry names material 32, and sub-element 71 as the material default. Materials 31 and
     * 32 both use unit 41, and only 31 gets inventory info with lots enabled.
     */
    @BeforeEach
    void initBillData() {
        // The org is set before anything is saved; the form opened later is expected to default to
        // this org and its main account 401.
        RequestContext.get().setOrgId(101L);
        save("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        save("cal_bd_calpolicy", 601L, "currency", 1L, "calbycostelement", false);
        save("cal_bd_dividebasis", 651L, "dividebasis", "material");
        save("cal_bd_caldimension", 671L, "dimension", "material");
        save("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true, "status", "C", "calpolicy", 601L, "dividebasis", 651L, "accountcosttype", "A");
        save("cal_bd_calrange", 661L, "costaccount", 401L, "isdefault", true, "accounttype", "B", "caldimension", 671L);
        saveWith(obj("cal_bd_calrange", 662L, "costaccount", 401L, "accounttype", "D", "caldimension", 671L),
                "entry", "material", 32L);
        save("cad_subelement", 71L, "number", "01", "ismaterialdefault", true, "enable", "1");
        save("cad_elementdetail", 81L, "element", 91L, "subelement", 71L);
        save("bd_measureunits", 41L, "number", "PCS");
        save("bd_material", 31L, "number", "M31", "name", "M31", "baseunit", 41L);
        save("bd_material", 32L, "number", "M32", "name", "M32", "baseunit", 41L);
        save("bd_materialinventoryinfo", 1L, "masterid", 31L, "createorg", 101L, "enablelot", true);
    }

    /**
     * Runs after every test and sets the request's org back to 1, so the org-101 context of these
     * tests does not carry into whatever runs next.
     */
    @AfterEach
    void loginOrg() {
        RequestContext.get().setOrgId(1L);
    }

    /**
     * stripTrailingZeros plus toPlainString makes 7.0400 and 7.04 both read "7.04" with no
     * exponent. An empty field gives null, and a value that is not a BigDecimal fails the cast.
     */
    private static String amount(IDataModel m, String key, int row) {
        Object v = m.getValue(key, row);
        return v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    @Test
    void newBillTakesTheAccountItsCurrencyRangeAndStartPeriod() {
        // Nothing is typed, so every checked value is a default: org 101, account 401, currency 1
        // from its policy, owner 101, range 661 and dimension 671 on row 0, and period 500.
        IDataModel m = Host.open("cal_initbill").getModel();
        assertEquals(List.of(101L, 401L, 1L, 101L, 661L, 671L, 500L), List.of(((DynamicObject) m.getValue("calorg")).getLong("id"),
                ((DynamicObject) m.getValue("costaccount")).getLong("id"), ((DynamicObject) m.getValue("localcurrency")).getLong("id"),
                ((DynamicObject) m.getValue("owner", 0)).getLong("id"), ((DynamicObject) m.getValue("calrange", 0)).getLong("id"),
                ((DynamicObject) m.getValue("caldimension", 0)).getLong("id"), ((DynamicObject) m.getValue("period")).getLong("id")));
        assertEquals("B", m.getValue("accounttype", 0));
        // The book date defaults to today cut to the start of the day.
        assertEquals(DateUtils.getDayStartTime(new Date()), m.getValue("bookdate"));
    }

    @Test
    void quantityPriceAndAmountKeepEachOtherAndTheSubRowInStep() {
        FormView v = Host.open("cal_initbill");
        IDataModel m = v.getModel();
        Host.setValue(v, "storageorgunit", 101L, 0);
        // Entering material 31 once the storage org is set creates exactly one sub-row under row
        // 0.
        Host.setValue(v, "material", 31L, 0);
        assertEquals(1, m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());
        Host.setValue(v, "baseqty", new BigDecimal("3"), 0);
        Host.setValue(v, "price", new BigDecimal("2.345"), 0);
        // 3 × 2.345 = 7.035, kept at the currency's two decimals, gives 7.04.
        assertEquals("7.04", amount(m, "amount", 0));
        Host.setValue(v, "amount", new BigDecimal("9"), 0);
        // Typing the amount works backwards to the price: 9 / 3 = 3.
        assertEquals("3", amount(m, "price", 0));
        DynamicObject sub = m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        // The sub-row's quantity follows the row's base quantity of 3.
        assertEquals("3", sub.getBigDecimal("sub_baseqty").stripTrailingZeros().toPlainString());
        // A sub-row's price gives its amount; the row's amount moves by the difference.
        Host.setValue(v, "sub_price", new BigDecimal("4"), 0);
        assertEquals("12", sub.getBigDecimal("sub_amount").stripTrailingZeros().toPlainString());
        // The row amount goes from 9 to 21, and the price is then worked out again as 21 / 3 = 7.
        assertEquals(List.of("21", "7"), List.of(amount(m, "amount", 0), amount(m, "price", 0)));
    }

    @Test
    void rowRangeFollowsTheDivideBasisOfItsMaterial() {
        FormView v = Host.open("cal_initbill");
        IDataModel m = v.getModel();
        Host.setValue(v, "storageorgunit", 101L, 0);
        // Range 662 lists material 32 in its entry, so that range and its type D beat the default
        // range.
        Host.setValue(v, "material", 32L, 0);
        assertEquals(662L, ((DynamicObject) m.getValue("calrange", 0)).getLong("id"));
        assertEquals("D", m.getValue("accounttype", 0));
        // Material 31 is listed by no range, so the row falls back to default range 661 and type
        // B.
        Host.setValue(v, "material", 31L, 0);
        assertEquals(661L, ((DynamicObject) m.getValue("calrange", 0)).getLong("id"));
        assertEquals("B", m.getValue("accounttype", 0));
    }

    /**
     * Saves one inventory balance movement in org 101, warehouse 21 and unit 41, with org 101 as
     * an org-type owner. Issues are saved as negative quantities.
     */
    private static void move(long id, long material, Date bookdate, String qty) {
        save("im_invbal", id, "storageorg", 101L, "warehouse", 21L, "owner", 101L, "ownertype", "bos_org", "material", material,
                "baseunit", 41L, "bookdate", bookdate, "baseqty", new BigDecimal(qty));
    }

    @Test
    void inventoryOpeningBalancesBecomeTheBillsRows() {
        owner(101L);
        move(1L, 31L, date(2026, 1, 10), "10");
        move(2L, 31L, date(2026, 3, 20), "-4");
        move(3L, 31L, date(2025, 12, 20), "2");
        // Trace: opening quantity 2 + 10 − 4 = 8. Year receipts of 10 and year issues of 4 count
        // only the January and March 2026 movements. The April movement of 100 enters none of the
        // three figures.
        move(4L, 31L, date(2026, 4, 5), "100");

        FormView v = Host.open("cal_initbill");
        Host.itemClick(v, "bar_getinvbegindata");
        IDataModel m = v.getModel();
        // The notifications are the failure message, so a refused fetch shows its reason.
        assertEquals(1, m.getEntryEntity("entryentity").size(), v.getNotifications().toString());
        DynamicObject row = m.getEntryEntity("entryentity").get(0);
        assertEquals(List.of("8", "10", "4"), List.of(amount(m, "baseqty", 0), amount(m, "yearinqty", 0), amount(m, "yearissueqty", 0)));
        assertEquals(List.of(31L, 21L, 661L), List.of(row.getLong("material"), row.getLong("warehouse"), row.getLong("calrange")));
        // The row must carry this fixed source bill type id.
        assertEquals(900050262545291264L, row.getLong("srcbilltype"));
        assertEquals(1, row.getDynamicObjectCollection("subentryentity").size());

        // An account that has an initial bill already takes no more.
        save("cal_initbill", 99L, "costaccount", 401L);
        // Once bill 99 exists for account 401, the second fetch adds no rows and ends with a
        // notification instead.
        FormView again = Host.open("cal_initbill");
        Host.itemClick(again, "bar_getinvbegindata");
        assertTrue(again.getNotifications().get(again.getNotifications().size() - 1).contains("已存在初始核算单"));
    }

    @Test
    void standardCostRowsArePricedAgainWhenTheirDateChanges() {
        // Maps account 401 and org 101 to cost type 7001 for a window that covers every date used
        // here.
        save("cal_costtypeorg", 1L, "costaccount", 401L, "org", 101L, "costtype", 7001L,
                "effectdate", date(2000, 1, 1), "invaliddate", date(2100, 1, 1));
        // Sets a standard price of 5 for material 32 under element 91 and sub-element 71, the pair
        // linked in initBillData.
        DynamicObject info = saveWith(obj("cad_matcostinfo", 1L, "costtype", 7001L, "material", 32L),
                "entryentity", "element", 91L, "subelement", 71L, "standardprice", new BigDecimal("5"));

        FormView v = Host.open("cal_initbill");
        IDataModel m = v.getModel();
        Host.setValue(v, "storageorgunit", 101L, 0);
        Host.setValue(v, "material", 32L, 0);
        Host.setValue(v, "baseqty", new BigDecimal("2"), 0);
        // Material 32 puts the row in range 662 of type D. Its price then comes from the standard
        // cost of 5, giving an amount of 2 × 5 = 10.
        assertEquals(List.of("D", "5", "10"), List.of(m.getValue("accounttype", 0), amount(m, "price", 0), amount(m, "amount", 0)));
        // A standard-cost price is locked on the row.
        assertEquals(Boolean.FALSE, v.isEnabled("price#0"));

        // The stored standard price becomes 6, saved outside the form.
        info.getDynamicObjectCollection("entryentity").get(0).set("standardprice", new BigDecimal("6"));
        SaveServiceHelper.save(new DynamicObject[] {info});
        // Changing the business date makes the form price the row again: price 6, amount 2 × 6 =
        // 12, and the sub-row's price follows.
        Host.setValue(v, "bizdate", date(2026, 4, 2));
        assertEquals(List.of("6", "12"), List.of(amount(m, "price", 0), amount(m, "amount", 0)));
        DynamicObject sub = m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("6", sub.getBigDecimal("sub_price").stripTrailingZeros().toPlainString());
    }

    @Test
    void sourceBillOpensFromItsNumber() {
        // The entity record lets the link resolve im_initbill as a form to open.
        save("bos_entityobject", "im_initbill", "number", "im_initbill");
        save("im_initbill", 4001L, "billno", "IIB-1");
        // Bill 98 is audited and points at im_initbill 4001 in two ways: through its header fields
        // and through the row's source number IIB-1.
        saveWith(obj("cal_initbill", 98L, "costaccount", 401L, "calorg", 101L, "billstatus", "C", "bizentityobject",
                "im_initbill", "bizbillid", 4001L), "entryentity", "srcbillnum", "IIB-1");
        FormView v = openBill("cal_initbill", 98L);
        Host.hyperLinkClick(v, "entryentity", "srcbillnum", 0);
        // The first opened form is the source bill, addressed by entity im_initbill and key 4001.
        kd.bos.bill.BillShowParameter shown = (kd.bos.bill.BillShowParameter) v.getShownForms().get(0);
        assertEquals(List.of("im_initbill", 4001L), List.of(shown.getFormId(), shown.getPkId()));

        // With the source deleted, the same click opens nothing new, so the count stays at 1, and
        // a tip notification is added.
        Store.delete("im_initbill", 4001L);
        Host.hyperLinkClick(v, "entryentity", "srcbillnum", 0);
        assertEquals(1, v.getShownForms().size());
        assertTrue(v.getNotifications().contains("tip: 没有找到关联的业务单据。"));
    }

    @Test
    void listsOfTheRowFieldsAreNarrowedAndBatchFillCopiesTheSelectedRow() {
        // Adds org 102 to account 401's org entry; the owner list then offers only that org.
        DynamicObject account = saveWith(load("cal_bd_costaccount", 401L), "orgentry", "org", 102L);
        // Warehouse 21 has start status B and warehouse 22 has status A; only 21 is offered for
        // storage org 101.
        save("im_warehousesetup", 1L, "org", 101L, "warehouse", 21L, "startstatus", "B");
        save("im_warehousesetup", 2L, "org", 101L, "warehouse", 22L, "startstatus", "A");
        save("bd_warehouse", 21L, "number", "W21");
        save("bd_warehouse", 22L, "number", "W22");
        FormView v = Host.open("cal_initbill");
        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "owner", 0)));
        Host.f7(v, "material", 0);
        // Without a storage org on the row, the material list is refused with a notification about
        // the missing org.
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("库存组织未录入"));
        Host.setValue(v, "storageorgunit", 101L, 0);
        assertEquals(List.of(21L), Host.listRows(Host.f7(v, "warehouse", 0)));

        // A group ledger's storage orgs take in those of the orgs whose accounts feed it.
        DynamicObject sys = obj("bd_accountingsys", 201L, "enable", "1");
        // Accounting system 201 maps accounting org 101 to business org 101, and 102 to 103.
        sys.getDynamicObjectCollection("bizorgentry").addNew().set("bizacctorg", 101L);
        sys.getDynamicObjectCollection("bizorgentry").get(0).set("bizorg", 101L);
        sys.getDynamicObjectCollection("bizorgentry").addNew().set("bizacctorg", 102L);
        sys.getDynamicObjectCollection("bizorgentry").get(1).set("bizorg", 103L);
        SaveServiceHelper.save(new DynamicObject[] {sys});
        save("bos_org", 103L, "number", "org103");
        // While account 401 is still of type A, the storage-org list stays at 101 even with the
        // mapping saved.
        assertEquals(List.of(101L), Host.listRows(Host.f7(v, "storageorgunit", 0)));
        save("cal_bd_costaccount", 402L, "number", "CA402", "calorg", 102L, "enable", "1");
        saveWith(obj("cal_groupcostparam", 1L, "groupcostaccount", 401L), "entryentity", "legalcostaccount", 402L);
        // Account 401 becomes type B, and its group parameter lists account 402 of org 102. Org
        // 102's business org 103 is then added to the list. Setting the account on the form again
        // makes the form read the changed account.
        account.set("accountcosttype", "B");
        Store.save(account);
        Host.setValue(v, "costaccount", 401L);
        assertEquals(List.of(101L, 103L), Host.listRows(Host.f7(v, "storageorgunit", 0)));

        // The added row is row 1; batch fill copies warehouse 21 from the selected row 0 into it.
        Host.addRow(v, "entryentity");
        Host.setValue(v, "warehouse", 21L, 0);
        Host.selectEntryRows(v, "entryentity", 0);
        Host.itemClick(v, "batchfill");
        assertEquals(21L, ((DynamicObject) v.getModel().getValue("warehouse", 1)).getLong("id"));
    }

    @Test
    void copiedBillDropsItsSourceLinksAndImportedBillStartsAsADraft() {
        saveWith(obj("cal_initbill", 97L, "costaccount", 401L, "calorg", 101L, "billstatus", "C", "localcurrency", 1L,
                "bizbillid", 4001L, "bizdate", date(2026, 3, 1)), "entryentity", "material", 31L, "srcbillid", 4001L,
                "srcbillnum", "IIB-1", "wbs", obj("bd_wbs", 5L, "enable", false));
        IDataModel m = Host.openCopy("cal_initbill", 97L).getModel();
        // The copy clears the header business bill id and the row's source id and number, to 0, 0
        // and an empty string.
        assertEquals(List.of(0L, 0L, ""), List.of(m.getValue("bizbillid"), m.getValue("srcbillid", 0), m.getValue("srcbillnum", 0)));
        // The row's WBS, which was saved as disabled, is dropped as well.
        assertNull(m.getValue("wbs", 0));
        // The book date resets to today, and the row's range is worked out again from material 31
        // as 661.
        assertEquals(DateUtils.getDayStartTime(new Date()), m.getValue("bookdate"));
        assertEquals(661L, ((DynamicObject) m.getValue("calrange", 0)).getLong("id"));
        assertEquals(1, m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());

        java.util.Map<String, Object> imported = new java.util.HashMap<>();
        // The imported row map is filled in place with status A and creation type "import".
        Host.openImported("cal_initbill", obj("cal_initbill", 0L), new java.util.ArrayList<>(List.of(imported)));
        assertEquals(List.of("A", "import"), List.of(imported.get("billstatus"), imported.get("billcretype")));
    }

    @Test
    void openedBillLocksByItsRowsState() {
        saveWith(obj("cal_initbill", 96L, "costaccount", 401L, "calorg", 101L, "billstatus", "A", "localcurrency", 1L),
                "entryentity", "accounttype", "B", "srcbizentityobject", "im_initbill", "ispresent", true, "entrystatus",
                "E");
        // Bill 96 is in status A, and its only row has entry status E and comes from im_initbill.
        // The whole content panel is disabled and toolbar advcontoolbarap1 is hidden.
        FormView v = openBill("cal_initbill", 96L);
        assertEquals(Boolean.FALSE, v.isEnabled("contentpanel"));
        // A present that came from the inventory's initial bill keeps its flag and its zero price.
        assertEquals(List.of(false, false), List.of(v.isEnabled("ispresent#0"), v.isEnabled("price#0")));
        assertEquals(Boolean.FALSE, v.isVisible("advcontoolbarap1"));
    }
}
