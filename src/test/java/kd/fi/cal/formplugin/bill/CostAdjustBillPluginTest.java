/*
 * Exercises the cost adjustment bill form through Host, one behaviour per test. The behaviours are
 * defaults on new, imported and copied bills, keeping row amounts and cost-element sub rows in
 * step, making a standard-change bill, opening source and related records, narrowing F7 lists and
 * batch fill, and locking the form by bill state. Each test starts from adjustData, which switches
 * the request to org 101 and saves the currency, policy, account, sub-elements and material that
 * the form reads. loginOrg restores org 1 afterwards. handParams and materials add setup that must
 * be saved before the form opens.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

class CostAdjustBillPluginTest extends BillFixture {

    @BeforeEach
    void adjustData() {
        RequestContext.get().setOrgId(101L);
        // Account 401 is org 101's main, enabled account. Its policy 601 uses currency 1 with
        // precision 2 and does not calculate by cost element. Sub-element 71 is the material
        // default.
        save("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        save("cal_bd_calpolicy", 601L, "currency", 1L, "calbycostelement", false);
        save("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true, "status", "C", "calpolicy", 601L);
        save("cad_subelement", 71L, "number", "01", "ismaterialdefault", true, "enable", "1");
        save("cad_subelement", 72L, "number", "02", "enable", "1");
        save("cad_elementdetail", 81L, "element", 91L, "subelement", 71L);
        save("cad_elementdetail", 82L, "element", 92L, "subelement", 72L);
        save("bd_material", 31L, "number", "M31", "name", "M31", "status", "C");
    }

    /** The app parameters of org 101's hand-made adjustment bills. */
    private static void handParams() {
        // A new bill reads these values: business type A and bill type 901 come back as its
        // defaults in the first test.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "handcostadjustbiztype", "A");
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "handcostadjustbilltype", obj("bos_billtype", 901L));
    }

    @AfterEach
    void loginOrg() {
        // Resets the org set in adjustData so that the shared RequestContext does not carry org
        // 101 into other tests.
        RequestContext.get().setOrgId(1L);
    }

    @Test
    void newImportedAndCopiedBillsTakeTheirDefaults() {
        // Department 103 under org 101 goes on user 1's entry, and the new bill takes it as its
        // admin org.
        save("bos_org", 103L, "number", "dept103", "parent", 101L);
        saveWith(obj("bos_user", 1L), "entryentity", "dpt", 103L);
        handParams();

        IDataModel m = Host.open("cal_costadjust_subentity").getModel();
        // The form's dates are expected at the start of today, so the expected value is truncated
        // the same way.
        Date today = DateUtils.getDayStartTime(new Date());
        assertEquals(101L, ((DynamicObject) m.getValue("owner", 0)).getLong("id"));
        // Expected in order: business type, bill type 901, supplier cs type, diff type, create
        // type, account 401, currency 1 and admin org 103. These come from org 101's parameters,
        // its main account, the policy's currency and the user's department.
        assertEquals(List.of("A", 901L, "bd_supplier", "A", "A", 401L, 1L, 103L),
                List.of(m.getValue("biztype"), ((DynamicObject) m.getValue("billtype")).getLong("id"), m.getValue("cstype"),
                        m.getValue("difftype"), m.getValue("createtype"), ((DynamicObject) m.getValue("costaccount")).getLong("id"),
                        ((DynamicObject) m.getValue("currency")).getLong("id"), ((DynamicObject) m.getValue("adminorg")).getLong("id")));
        assertEquals(List.of(today, today, today), List.of(m.getValue("bizdate"), m.getValue("bookdate"), m.getValue("invbizdate", 0)));

        // An import row with only business type, book date and account number. openImported fills
        // the missing fields into this same map, which is read back below.
        Map<String, Object> imported = new HashMap<>();
        imported.put("biztype", "B");
        imported.put("bookdate", today);
        imported.put("costaccount", Map.of("number", "CA401"));
        List<Map<String, Object>> source = new ArrayList<>(List.of(imported));
        Host.openImported("cal_costadjust_subentity", obj("cal_costadjust_subentity", 0L), source);
        // An imported bill gets create type B instead of the A of a hand-made bill, customer as cs
        // type, today's book date as business date, and the currency as an id map.
        assertEquals(List.of("A", "B", "bd_customer", today, Map.of("id", 1L)), List.of(imported.get("billstatus"),
                imported.get("createtype"), imported.get("cstype"), imported.get("bizdate"), imported.get("currency")));

        // Stored bill 77 has create type C, diff type B and checkstrikeaccount on. It has one row
        // with material 31 adjusted by 50 and one row whose WBS 5 is disabled.
        DynamicObject stored = obj("cal_costadjust_subentity", 77L, "costaccount", 401L, "calorg", 101L, "createtype", "C",
                "difftype", "B", "checkstrikeaccount", true, "currency", 1L);
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        rows.addNew().set("material", 31L);
        rows.get(0).set("adjustamt", new BigDecimal("50"));
        rows.addNew().set("wbs", obj("bd_wbs", 5L, "enable", false));
        SaveServiceHelper.save(new DynamicObject[] {stored});
        FormView copy = Host.openCopy("cal_costadjust_subentity", 77L);
        IDataModel c = copy.getModel();
        // The copy resets create type and diff type to A and clears checkstrikeaccount.
        assertEquals(List.of("A", "A", false), List.of(c.getValue("createtype"), c.getValue("difftype"), c.getValue("checkstrikeaccount")));
        // Policy 601 does not calculate by cost element, so the copied row gets one sub row on
        // default sub-element 71 that carries the whole 50.
        DynamicObjectCollection subRows = c.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        assertEquals(71L, subRows.get(0).getLong("costsubelement"));
        // compareTo ignores scale, so 50 and 50.00 both pass.
        assertEquals(0, new BigDecimal("50").compareTo(subRows.get(0).getBigDecimal("sub_adjustamt")));
        // The disabled WBS on row 1 is not carried into the copy.
        assertNull(c.getValue("wbs", 1));
    }

    /** Storage org 101 keeps material 31 (base unit 41, product line 51); material 32 it does not. */
    private static void materials() {
        save("bd_measureunits", 41L, "number", "PCS");
        save("bd_productline", 51L, "number", "PL");
        save("bd_material", 31L, "number", "M31", "name", "M31", "status", "C", "baseunit", 41L, "productline", 51L);
        save("bd_material", 32L, "number", "M32", "name", "M32", "status", "C", "baseunit", 41L);
        save("bd_materialinventoryinfo", 1L, "masterid", 31L, "createorg", 101L, "enablelot", true);
    }

    /**
     * Strips trailing zeros so that amounts of any scale compare as text, e.g. 50.50 gives "50.5".
     * The field must hold a non-null BigDecimal.
     */
    private static String amount(IDataModel m, String key, int row) {
        return ((BigDecimal) m.getValue(key, row)).stripTrailingZeros().toPlainString();
    }

    @Test
    void rowAmountAndCostElementRowsStayInStep() {
        materials();
        // Policy 602 calculates by cost element, so switching the bill to account 402 below splits
        // its amount by sub-element.
        save("cal_bd_calpolicy", 602L, "currency", 1L, "calbycostelement", true);
        save("cal_bd_costaccount", 402L, "number", "CA402", "calorg", 101L, "enable", "1", "calpolicy", 602L);
        handParams();
        FormView v = Host.open("cal_costadjust_subentity");
        IDataModel m = v.getModel();
        Host.setValue(v, "storageorgunit", 101L, 0);
        Host.setValue(v, "material", 31L, 0);
        // Material 31 fills in base unit 41, and lot handling in org 101's inventory info enables
        // the row's lot field.
        assertEquals(41L, ((DynamicObject) m.getValue("baseunit", 0)).getLong("id"));
        assertEquals(Boolean.TRUE, v.isEnabled("lot#0"));
        Host.setValue(v, "adjustamt", new BigDecimal("80"), 0);
        // Without cost elements, the single sub row mirrors the row amount of 80.
        assertEquals("80", amount(m, "sub_adjustamt", 0));

        // By cost element each sub-element gets a row, and the row amount is their sum.
        Host.setValue(v, "costaccount", 402L);
        // One sub row for each of sub-elements 71 and 72, and the row amount becomes read-only.
        assertEquals(2, m.getEntryEntity("subentryentity").size());
        assertEquals(Boolean.FALSE, v.isEnabled("adjustamt#0"));
        Host.setValue(v, "sub_adjustamt", new BigDecimal("30"), 0);
        Host.setValue(v, "sub_adjustamt", new BigDecimal("20.5"), 1);
        // 30 + 20.5 = 50.5, summed back into the row amount.
        assertEquals("50.5", amount(m, "adjustamt", 0));

        // A material that the storage org keeps no inventory info of is refused.
        Host.setValue(v, "material", 32L, 0);
        // Material 32 has no inventory info for org 101, so the field is cleared and the latest
        // notice names the missing inventory info.
        assertNull(m.getValue("material", 0));
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("物料库存信息"));
    }

    @Test
    void standardChangeBillIsMadeOnlyFromASavedDraftAndLocked() {
        // handParams is not called here, so the bill type stays empty after createstandchange.
        FormView v = Host.open("cal_costadjust_subentity");
        Host.itemClick(v, "createstandchange");
        IDataModel m = v.getModel();
        // createstandchange on a new bill sets business type A, create type C and diff type B, and
        // disables diff type.
        assertEquals(List.of("A", "C", "B"), List.of(m.getValue("biztype"), m.getValue("createtype"), m.getValue("difftype")));
        assertNull(m.getValue("billtype"));
        assertEquals(Boolean.FALSE, v.isEnabled("difftype"));

        // Bill 79 is stored with status C. The same click on it leaves its create type at A.
        save("cal_costadjust_subentity", 79L, "billstatus", "C", "createtype", "A", "difftype", "A", "costaccount", 401L);
        FormView audited = openBill("cal_costadjust_subentity", 79L);
        Host.itemClick(audited, "createstandchange");
        assertEquals("A", audited.getModel().getValue("createtype"));
    }

    @Test
    void sourceAndRelatedRecordsOpenFromTheBill() {
        // Bill 78's row points upstream to update-apply bill 5001, entry 5002, and to cost
        // estimate entry 7001. The bill is charged off and has fee-share record 6001.
        saveWith(obj("cal_costadjust_subentity", 78L, "billstatus", "C", "costaccount", 401L, "calorg", 101L,
                "ischargeoffed", true, "feeshareflag", 6001L), "entryentity", "invbizentityobject",
                "cal_costupdateapplybill", "invbillid", 5001L, "invbillentryid", 5002L, "srcbizentityobject",
                "cal_costestimatebill", "srcbillentryid", 7001L);
        // Cost record 1's entry gets id 5002, matching the bill row's invbillentryid, and
        // write-off 3001. This is how the bill leads to verify record 3001.
        record(1L);
        DynamicObject recordEntry = Store.load("cal_costrecord", 1L);
        recordEntry.getDynamicObjectCollection("entry").addNew().set("writeoffid", 3001L);
        recordEntry.getDynamicObjectCollection("entry").get(0).set("id", 5002L);
        Store.save(recordEntry);

        FormView v = openBill("cal_costadjust_subentity", 78L);
        // Each click appends to getShownForms, so indexes 0 to 4 below follow the click order.
        Host.itemClick(v, "btntrackup");
        assertEquals("cal_costupdateapplybill", v.getShownForms().get(0).getFormId());
        assertEquals(5001L, ((BillShowParameter) v.getShownForms().get(0)).getPkId());
        Host.itemClick(v, "view_apverifyrecord");
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("ap_verifyrecord", list.getBillFormId());
        save("ap_verifyrecord", 3001L);
        assertEquals(List.of(3001L), Host.listRows(list));

        // Bill 85 is a charge-off bill whose row has the same invbillentryid 5002, so it is listed
        // as bill 78's charge-off.
        saveWith(obj("cal_costadjust_subentity", 85L, "billstatus", "C", "ischargeoff", true),
                "entryentity", "invbillentryid", 5002L);
        Host.itemClick(v, "view_chargeoffbill");
        assertEquals(List.of(85L), ((ListShowParameter) v.getShownForms().get(2)).getLinkQueryPkIds());
        Host.itemClick(v, "view_feesharerecord");
        assertEquals(List.of(6001L), ((ListShowParameter) v.getShownForms().get(3)).getLinkQueryPkIds());
        Host.itemClick(v, "view_costestimaterecord");
        save("cal_costestimaterecord", 7001L);
        save("cal_costestimaterecord", 7002L);
        // Of the two estimate records, only 7001, the bill row's srcbillentryid, is listed.
        assertEquals(List.of(7001L), Host.listRows((ListShowParameter) v.getShownForms().get(4)));

        FormView fresh = Host.open("cal_costadjust_subentity");
        Host.itemClick(fresh, "btntrackup");
        // A new bill has no source, so track-up gives a tip instead of opening a form.
        assertTrue(fresh.getNotifications().contains("tip: 没有找到相应来源单据。"));
    }

    @Test
    void listsOfTheFieldsAreNarrowedAndBatchFillCopiesTheSelectedRow() {
        // After owner(102L), the storage org and owner F7 lists both hold only org 102. The
        // notices are printed if either assertion fails.
        owner(102L);
        handParams();
        FormView v = Host.open("cal_costadjust_subentity");
        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "storageorgunit", 0)), v.getNotifications().toString());
        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "owner", 0)), v.getNotifications().toString());

        // Bill types come from the settings' inbound list for business type A; none set, none open.
        Host.f7(v, "billtype", 0);
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("维护入库核算单据"));
        // Only bill type 902 is in the setting's inbound list, so 903 is left out.
        saveWith(obj("cal_setting", SETTING_ID),
                "calinbilltypes", "fbasedataid", obj("bos_billtype", 902L, "number", "IN-1"));
        save("bos_billtype", 902L, "number", "IN-1");
        save("bos_billtype", 903L, "number", "OUT-1");
        assertEquals(List.of(902L), Host.listRows(Host.f7(v, "billtype", 0)));

        // Row 1 is added before row 0 is filled and selected, and batch fill then copies row 0's
        // storage org into row 1.
        Host.addRow(v, "entryentity");
        Host.setValue(v, "storageorgunit", 102L, 0);
        Host.selectEntryRows(v, "entryentity", 0);
        Host.itemClick(v, "batchfill");
        assertEquals(102L, ((DynamicObject) v.getModel().getValue("storageorgunit", 1)).getLong("id"));
    }

    @Test
    void openedBillIsLockedOrLimitedByItsState() {
        // Draft bill 80, whose row has entry status D, opens with the whole content panel
        // disabled.
        saveWith(obj("cal_costadjust_subentity", 80L, "billstatus", "A", "difftype", "A", "costaccount", 401L),
                "entryentity", "entrystatus", "D");
        assertEquals(Boolean.FALSE, openBill("cal_costadjust_subentity", 80L).isEnabled("contentpanel"));

        save("cal_costadjust_subentity", 81L, "billstatus", "A", "difftype", "B", "costaccount", 401L);
        FormView v = openBill("cal_costadjust_subentity", 81L);
        assertEquals(Boolean.TRUE, v.isEnabled("difftype"));
        // A draft with diff type B keeps diff type editable but offers only B. The content panel's
        // state is never set, so it reads null.
        assertEquals(List.of("B"), comboValues(v, "difftype"));
        assertNull(v.isEnabled("contentpanel"));

        // After an audit the bill is read again: the audited bill's difference type is locked.
        save("cal_costadjust_subentity", 81L, "billstatus", "C", "difftype", "B", "costaccount", 401L);
        assertTrue(Host.doOperation(v, "audit").isSuccess());
        assertEquals("C", v.getModel().getValue("billstatus"));
        assertEquals(Boolean.FALSE, v.isEnabled("difftype"));
    }
}
