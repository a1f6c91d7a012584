/*
 * Tests drive the fall-price provision bill through the host harness over the store that data()
 * seeds. Setting the org fills in the account, currency, period and dates. Choosing a fall-price
 * setting expands its rows against the owners found in the initial balances. Editing a row's
 * scale, unit value or realizable amount recomputes the other two. Submit prunes rows according to
 * an app parameter, and the linked report and the F7 lists follow the bill's org and account.
 * Every test starts from newBill(), so data() must already have saved the org, account, control
 * entry, period and setting it depends on.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Fall-price provision bills of org 101, whose main account 501 (currency 801, period 602 of
 * December 2026) has setting 901: per material (1 and 2) by warehouse, provided by owner; the
 * initial balances hold material 1 in warehouse 71 (of warehouse group 81) for owners 101 and 102.
 */
class FallPriceProvBillPluginTest extends StoreFixture {
    /**
     * The same value is the period's end date and the book and business date that a new bill is
     * expected to take, so the tests compare against it directly.
     */
    private static final Date END = new Date(1798675200000L);

    @BeforeEach
    void data() {
        // Clears app parameters so that the provall value set by the submit test cannot leak into
        // the other tests.
        SystemParamServiceHelper.clear();
        save("bos_org", 101L);
        save("bos_org", 102L);
        save("bd_currency", 801L, "amtprecision", 2);
        save("cal_bd_calpolicy", 701L, "currency", 801L);
        save("cal_bd_costaccount", 501L, "calorg", 101L, "calpolicy", 701L, "ismainaccount", true, "enable", "1",
                "status", "C", "accountcosttype", "A");
        save("bd_period", 602L, "enddate", END);
        // The control entry ties account 501 to its current period 602, and the bill reads its
        // periodid and both dates through this link.
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", 501L, "currentperiod", 602L);
        save("bd_measureunits", 11L);
        save("bd_material", 1L, "baseunit", 11L, "group", 31L);
        save("bd_material", 2L, "baseunit", 11L, "group", 31L);
        // The setting is built in memory so that its two entry rows can be added before the single
        // save. The warehouse set dimension and the owner provision dimension make each setting
        // row split into one bill row per balance owner.
        DynamicObject setting = obj("cal_fallprice_setting", 901L, "calorg", 101L, "costaccount", 501L, "provisionway", "A",
                "setdimension", ",warehouse,", "provdimension", ",owner,", "status", "C", "enable", true);
        for (long m = 1; m <= 2; m++) {
            DynamicObject row = setting.getDynamicObjectCollection("entry").addNew();
            row.set("material", m);
            row.set("warehouse", 71L);
            // The scale is 10 for material 1 and 20 for material 2; rows() shows it as the last
            // field of each key.
            row.set("fallpricescale", new BigDecimal(10 * m));
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
        save("bd_warehouse", 71L, "group", 81L);
        // Initial balances (period 0) exist only for material 1, yet the setting test expects
        // material 2 rows for both owners too. Owners are therefore taken from the warehouse's
        // balances and not per material.
        for (long owner = 101; owner <= 102; owner++) {
            save("cal_balance", 1000L + owner, "calorg", 101L, "costaccount", 501L, "period", 0L, "ownertype", "bos_org",
                    "warehouse", 71L, "owner", owner, "material", 1L);
        }
    }

    /**
     * Sets the org through Host.setValue, the same path the tests use when they expect dependent
     * fields to follow, so the account, currency and period fill in.
     */
    private static FormView newBill() {
        FormView v = Host.open("cal_price_provbill");
        Host.setValue(v, "org", 101L);
        return v;
    }

    /**
     * Turns each entry row into "material/warehouse/owner/scale", for example "1/71/101/10", and
     * sorts the strings in natural order so the assertions do not depend on row order. Every row
     * must have a material, warehouse and owner, or the call fails.
     */
    private static List<String> rows(FormView v) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entry")) {
            rows.add(row.getDynamicObject("material").getPkValue() + "/" + row.getDynamicObject("warehouse").getPkValue() + "/"
                    + row.getDynamicObject("owner").getPkValue() + "/" + row.getBigDecimal("fallpricescale").intValue());
        }
        rows.sort(null);
        return rows;
    }

    /**
     * compareTo ignores scale, so 800 matches 800.00. The failure message names the field and the
     * actual value.
     */
    private static void assertNum(String expected, FormView v, String field, int row) {
        BigDecimal value = (BigDecimal) v.getModel().getValue(field, row);
        assertEquals(0, new BigDecimal(expected).compareTo(value), field + " " + value);
    }

    @Test
    void theOrgBringsItsAccountCurrencyAndPeriod() {
        FormView v = newBill();
        assertEquals(501L, ((DynamicObject) v.getModel().getValue("costaccount")).getPkValue());
        assertEquals(801L, ((DynamicObject) v.getModel().getValue("currency")).getPkValue());
        // The period id comes from the control entry saved in data(); the field holds a bare id
        // rather than an object.
        assertEquals(602L, v.getModel().getValue("periodid"));
        assertEquals(END, v.getModel().getValue("bookdate"));
        assertEquals(END, v.getModel().getValue("bizdate"));
        assertEquals(Boolean.FALSE, v.isVisible("profitcenter"));
    }

    @Test
    void theSettingGivesOneRowPerSettingRowAndBalanceOwner() {
        FormView v = newBill();
        Host.setValue(v, "accsetting", 901L);
        // Two setting rows times the two balance owners give four rows, and each row takes the
        // scale of its setting row.
        assertEquals(List.of("1/71/101/10", "1/71/102/10", "2/71/101/20", "2/71/102/20"), rows(v));
        // "material#0" addresses the material cell of row 0; rows generated from a setting lock
        // it.
        assertEquals(Boolean.FALSE, v.isEnabled("material#0"));
        assertTrue(v.isVisible("warehouse"));
        assertTrue(v.isVisible("owner"));
        // location is hidden because the setting's set dimension names only warehouse.
        assertEquals(Boolean.FALSE, v.isVisible("location"));
    }

    @Test
    void aRowsProvisionFollowsItsScaleUnitOrRealizableAmount() {
        FormView v = newBill();
        // The inputs go straight into the model. Only the scale is set through Host.setValue, and
        // that one change triggers the recalculation.
        int row = v.getModel().createNewEntryRow("entry");
        v.getModel().setValue("baseqty", new BigDecimal("10"), row);
        v.getModel().setValue("baseprice", new BigDecimal("100"), row);
        v.getModel().setValue("amount", new BigDecimal("1000"), row);
        v.getModel().setValue("hasamount", new BigDecimal("50"), row);
        Host.setValue(v, "fallpricescale", new BigDecimal("20"), row);
        // Scale 20% of amount 1000 leaves realizable 800, unit 800/10 = 80, required 1000-800 =
        // 200 and replenishment 200-50 = 150.
        assertNum("800", v, "realizableamount", row);
        assertNum("80", v, "unitrealizableamount", row);
        assertNum("200", v, "requireamount", row);
        assertNum("150", v, "replenishamount", row);

        // Working backwards, unit 90 gives realizable 900, scale (1000-900)/1000 = 10%, and
        // replenishment 100-50 = 50.
        Host.setValue(v, "unitrealizableamount", new BigDecimal("90"), row);
        assertNum("900", v, "realizableamount", row);
        assertNum("10", v, "fallpricescale", row);
        assertNum("50", v, "replenishamount", row);

        // Realizable 700 gives unit 700/10 = 70, scale 30%, and replenishment 300-50 = 250.
        Host.setValue(v, "realizableamount", new BigDecimal("700"), row);
        assertNum("70", v, "unitrealizableamount", row);
        assertNum("30", v, "fallpricescale", row);
        assertNum("250", v, "replenishamount", row);
    }

    @Test
    void submitDropsRowsWithNothingToReplenishUnlessAllAreProvided() {
        // With provall off for org 101, submit drops rows whose replenishment is zero. Rows 0, 5
        // and 0 therefore leave one row holding 5.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "provall", false);
        FormView v = newBill();
        for (String replenish : new String[] {"0", "5", "0"}) {
            int row = v.getModel().createNewEntryRow("entry");
            v.getModel().setValue("replenishamount", new BigDecimal(replenish), row);
        }
        Host.doOperation(v, "submit");
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("replenishamount")));

        // With provall on, the remaining row is kept after it is zeroed and submitted again.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "provall", true);
        v.getModel().setValue("replenishamount", BigDecimal.ZERO, 0);
        Host.doOperation(v, "submit");
        assertEquals(1, v.getModel().getEntryRowCount("entry"));
    }

    @Test
    void theStockAgeReportOpensOnTheBillsAccountDateAndChosenRows() {
        FormView v = newBill();
        Host.setValue(v, "accsetting", 901L);
        // Only row 0 is selected, so the report's material filter must hold exactly one material.
        Host.selectEntryRows(v, "entry", 0);
        Host.doOperation(v, "linkagerpt");
        ReportShowParameter report = (ReportShowParameter) v.getShownForms().get(0);
        assertEquals("cal_stock_age_newrpt", report.getFormId());
        FilterInfo filter = report.getQueryParam().getFilter();
        assertEquals(501L, ((DynamicObjectCollection) filter.getFilterItem("mulcostaccount").getValue()).get(0).getPkValue());
        assertEquals(101L, ((DynamicObjectCollection) filter.getFilterItem("mulcalorg").getValue()).get(0).getPkValue());
        assertEquals(END, filter.getFilterItem("enddate").getValue());
        String keyCols = (String) filter.getFilterItem("showkeycols").getValue();
        // The key columns start with org, account and material, followed by the setting's
        // warehouse and owner dimensions.
        assertTrue(keyCols.startsWith(",calorg,costaccount,material,") && keyCols.contains("warehouse") && keyCols.contains("owner"), keyCols);
        assertEquals(1, ((DynamicObjectCollection) filter.getFilterItem("mulmaterial").getValue()).size());
    }

    @Test
    void anInitialBillHidesItsAmountsAndTheF7sFollowOrgAndAccount() {
        FormView v = newBill();
        // The org F7 lists both orgs, while the account and setting F7s list only those of org
        // 101.
        assertEquals(List.of(101L, 102L), Host.listRows(Host.f7(v, "org", 0)));
        assertEquals(List.of(501L), Host.listRows(Host.f7(v, "costaccount", 0)));
        assertEquals(List.of(901L), Host.listRows(Host.f7(v, "accsetting", 0)));

        // An initial bill with zero quantity and an amount of 10 opens with its amount columns
        // hidden and its realizable fields locked.
        saveWith(obj("cal_price_provbill", 5L, "org", 101L, "costaccount", 501L, "isinitbill", true),
                "entry", "baseqty", BigDecimal.ZERO, "amount", new BigDecimal("10"));
        FormView initial = openBill("cal_price_provbill", 5L);
        assertEquals(Boolean.FALSE, initial.isVisible("amount"));
        assertEquals(Boolean.FALSE, initial.isVisible("replenishamount"));
        // isVisible may return null here, so the test only requires that material is not hidden.
        assertFalse(Boolean.FALSE.equals(initial.isVisible("material")));
        assertEquals(Boolean.FALSE, initial.isEnabled("realizableamount#0"));
        assertEquals(Boolean.FALSE, initial.isEnabled("unitrealizableamount#0"));

        // Without an org, the account F7 raises an exception notification instead of listing
        // accounts.
        FormView noOrg = Host.open("cal_price_provbill");
        Host.f7(noOrg, "costaccount", 0);
        assertEquals("exception: 请输入核算组织。", noOrg.getNotifications().get(0));
    }

    @Test
    void anImportedInitialBillKeepsTheSettingsRowsItHoldsWithTheirAmounts() {
        // The imported rows are material 1 for owner 101, material 2 for owner 102, and material 2
        // for owner 999, which has no balance.
        DynamicObject imported = obj("cal_price_provbill", 0L, "org", 101L, "costaccount", 501L, "accsetting", 901L, "isinitbill", true);
        imported(imported, 1L, 101L, "7");
        imported(imported, 2L, 102L, "9");
        imported(imported, 2L, 999L, "11");
        FormView v = Host.openImported("cal_price_provbill", imported);
        // The owner 999 row is dropped. The kept rows take their scale from the setting and keep
        // their imported amounts, so 7+9 = 16.
        assertEquals(List.of("1/71/101/10", "2/71/102/20"), rows(v));
        BigDecimal has = BigDecimal.ZERO;
        for (DynamicObject row : v.getModel().getEntryEntity("entry")) {
            has = has.add(row.getBigDecimal("hasamount"));
        }
        assertEquals(0, new BigDecimal("16").compareTo(has));
    }

    /**
     * Adds an import row in warehouse 71 with the given material, owner and amount already
     * provided.
     */
    private static void imported(DynamicObject bill, long material, long owner, String hasAmount) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("material", material);
        row.set("warehouse", 71L);
        row.set("owner", owner);
        row.set("hasamount", new BigDecimal(hasAmount));
    }

    /**
     * Setting 902 names group 31 (longnumber "01"). Materials 1 and 2 are detailed under 32
     * ("01.02") and material 3 under 33 ("02"), so only 1 and 2 fall under the setting, each split
     * by both owners.
     */
    @Test
    void aSettingByMaterialGroupGivesTheRowsOfTheMaterialsUnderTheGroup() {
        save("bd_materialgroup", 31L, "longnumber", "01");
        save("bd_materialgroup", 32L, "longnumber", "01.02");
        save("bd_materialgroup", 33L, "longnumber", "02");
        long standard = 730148448254487552L;
        // Group 01 holds its materials only in its subgroup 01.02.
        long[][] details = {{1L, 32L}, {2L, 32L}, {3L, 33L}};
        for (long[] d : details) {
            // The material and group are stored as loaded objects rather than as bare ids.
            save("bd_materialgroupdetail", 50L + d[0], "standard", standard, "material", Store.load("bd_material", d[0]),
                    "group", Store.load("bd_materialgroup", d[1]));
        }
        save("bd_material", 3L, "baseunit", 11L);
        saveWith(obj("cal_fallprice_setting", 902L, "calorg", 101L, "costaccount", 501L, "provisionway", "B", "setdimension",
                ",warehouse,", "provdimension", ",owner,", "status", "C", "enable", true), "entry", "materialgroup",
                Store.load("bd_materialgroup", 31L), "warehouse", 71L, "fallpricescale", new BigDecimal(15));

        FormView v = newBill();
        Host.setValue(v, "accsetting", 902L);
        assertEquals(List.of("1/71/101/15", "1/71/102/15", "2/71/101/15", "2/71/102/15"), rows(v));
        // A row carries the group from the material's detail (32), not the setting's group 31.
        assertEquals(32L, v.getModel().getEntryEntity("entry").stream()
                .filter(r -> r.getDynamicObject("material").getPkValue().equals(1L)).findFirst().get()
                .getDynamicObject("materialgroup").getPkValue());
    }

    @Test
    void aSettingByWarehouseGroupGivesTheGroupsMaterialsAndOwnersFromTheBalances() {
        // With an empty set dimension and only warehouse group 81, materials come from the
        // balances in that group's warehouses. Only material 1 has balances, which gives two rows.
        saveWith(obj("cal_fallprice_setting", 903L, "calorg", 101L, "costaccount", 501L, "provisionway", "C", "setdimension",
                "", "provdimension", ",owner,", "status", "C", "enable", true), "entry", "warehousegroup", 81L,
                "fallpricescale", new BigDecimal(25));

        FormView v = newBill();
        Host.setValue(v, "accsetting", 903L);
        List<String> rows = new ArrayList<>();
        // The key uses warehousegroup in place of warehouse, which is why rows() is not reused.
        for (DynamicObject r : v.getModel().getEntryEntity("entry")) {
            rows.add(r.getDynamicObject("material").getPkValue() + "/" + r.getDynamicObject("warehousegroup").getPkValue() + "/"
                    + r.getDynamicObject("owner").getPkValue() + "/" + r.getBigDecimal("fallpricescale").intValue());
        }
        rows.sort(null);
        assertEquals(List.of("1/81/101/25", "1/81/102/25"), rows);
        // No enable state is set on material here, so isEnabled returns null.
        assertEquals(null, v.isEnabled("material#0"));
        assertTrue(v.isVisible("warehousegroup"));
    }
}
