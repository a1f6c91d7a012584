/*
 * Tests the reference cost form, built on the shared StoreFixture records. Each test saves its
 * data first and then drives the form through Host by opening it, setting values, clicking and
 * copying. The data covers an itemised account 501 and a plain account 502, whose current period
 * is period 601 through the system control record. The three tests cover per-row pricing for
 * itemised accounts, the zero-cost material button, and copying a stored record.
 */
package kd.fi.cal.formplugin.referencecost;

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
import kd.bos.form.control.AbstractGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Reference costs: account 501 of org 101 is itemised (policy 701, currency 801), account 502 is
 * not; sub-element 901 belongs to element 902; the accounts' current period begins on 1 Dec 2026.
 */
class ReferenceCostFormPluginTest extends StoreFixture {
    /**
     * Equals period 601's begin date, so the zero-cost rows must take it as their effective date.
     */
    private static final Date BEGIN = new Date(1796083200000L);

    @BeforeEach
    void data() {
        save("bos_org", 101L);
        save("bd_currency", 801L);
        save("cal_bd_calpolicy", 701L, "calbycostelement", true, "currency", 801L);
        save("cal_bd_calpolicy", 702L, "calbycostelement", false, "currency", 801L);
        save("cal_bd_costaccount", 501L, "calorg", 101L, "calpolicy", 701L);
        save("cal_bd_costaccount", 502L, "calorg", 101L, "calpolicy", 702L);
        save("cad_elementdetail", 1L, "subelement", 901L, "element", 902L);
        save("bd_period", 601L, "begindate", BEGIN);
        // Only account 502 gets a system control row, linking it to current period 601; the
        // zero-cost test relies on this when it uses account 502.
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", 502L, "currentperiod", 601L);
        // Materials 1 to 3 are named M1 to M3, and the cost record rows point at them.
        for (long m = 1; m <= 3; m++) {
            save("bd_material", m, "name", "M" + m);
        }
    }

    /** A cost record of account 502 with one row of the material at the unit cost. */
    private static void record(long id, String status, String bizEntity, long material, String unitCost) {
        // The book date is BEGIN plus one day (86400000 ms), so every record falls inside the
        // current period. The unit cost string is parsed exactly, so "0" is a true zero cost.
        saveWith(obj("cal_costrecord", id, "costaccount", 502L, "bookdate", new Date(BEGIN.getTime() + 86400000L),
                "billstatus", status, "bizentityobject", bizEntity), "entry", "material",
                Store.load("bd_material", material), "unitactualcost", new BigDecimal(unitCost), "costpricesource", " ");
    }

    @Test
    void anItemisedAccountPricesEachMaterialByItsSubElements() {
        FormView v = Host.open("cal_referencecost");
        Host.setValue(v, "calorg", 101L);
        // Choosing the org alone already leaves one main entry row.
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        Host.setValue(v, "costaccount", 501L);
        assertEquals(801L, ((DynamicObject) v.getModel().getValue("currency")).getPkValue());
        assertTrue(v.isVisible("advconap_2"));
        // On an itemised account the row's unit price is locked, since it is the sum of the
        // sub-entry prices below.
        assertFalse(v.isEnabled("unitprice#0"));
        assertTrue(((AbstractGrid) v.getControl("subentryentity")).isMustInput("e_unitprice"));
        assertEquals(1, v.getModel().getEntryRowCount("subentryentity"));

        // Picking sub-element 901 fills in its parent element 902 through the cad_elementdetail
        // record.
        Host.setValue(v, "costsubelement", 901L, 0);
        assertEquals(902L, ((DynamicObject) v.getModel().getValue("costelement", 0)).getPkValue());
        Host.setValue(v, "e_unitprice", new BigDecimal("3"), 0);
        Host.addRow(v, "subentryentity");
        Host.setValue(v, "e_unitprice", new BigDecimal("4.5"), 1);
        // The sub-rows hold 3 and 4.5, so the row price is 3 + 4.5 = 7.5. compareTo ignores scale,
        // so 7.5 and 7.50 both match.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) v.getModel().getValue("unitprice", 0)));
        Host.deleteRows(v, "subentryentity", 0);
        // Deleting the first sub-row leaves only 4.5, and the sum follows.
        assertEquals(0, new BigDecimal("4.5").compareTo((BigDecimal) v.getModel().getValue("unitprice", 0)));

        // Switching to the non-itemised account hides the sub-element panel and unlocks the row
        // price.
        Host.setValue(v, "costaccount", 502L);
        assertFalse(v.isVisible("advconap_2"));
        assertTrue(v.isEnabled("unitprice#0"));
    }

    @Test
    void zeroCostMaterialsOfThePeriodAreAddedOnce() {
        // Four records of account 502. Materials 1 and 2 are priced at zero only, while material 3
        // is zero on record 3 and 5 on record 4.
        record(1L, "B", "im_purinbill", 1L, "0");
        record(2L, "C", "im_otherinbill", 2L, "0");
        record(3L, "C", "im_purinbill", 3L, "0");
        record(4L, "B", "im_purinbill", 3L, "5");
        FormView v = Host.open("cal_referencecost");
        Host.itemClick(v, "tbmain", "getzerocostmaterial");
        // Without a cost account the button only raises a tip and adds no rows.
        assertEquals("tip: 请先录入成本账簿。", v.getNotifications().get(0));

        Host.setValue(v, "calorg", 101L);
        Host.setValue(v, "costaccount", 502L);
        Host.itemClick(v, "tbmain", "getzerocostmaterial");
        List<Object> materials = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entryentity")) {
            materials.add(row.getDynamicObject("material").getPkValue());
            assertEquals(BEGIN, row.getDate("effectdate"));
        }
        // The rows come back in material order 1, 2, and material 3 is not added.
        assertEquals(List.of(1L, 2L), materials);

        // A second click finds every zero-cost material already present, so it adds no duplicates
        // and raises a second tip.
        Host.itemClick(v, "tbmain", "getzerocostmaterial");
        assertEquals("tip: 所有零成本物料已存在于分录中。", v.getNotifications().get(1));
    }

    @Test
    void aCopyLosesItsNameAndNumberAndTakesEffectToday() {
        // The stored record has a name, a number and one entry row dated BEGIN.
        saveWith(obj("cal_referencecost", 7L, "name", "RC", "number", "RC-7", "calorg", 101L, "costaccount", 502L),
                "entryentity", "effectdate", BEGIN);
        FormView v = Host.openCopy("cal_referencecost", 7L);
        // A copy clears the name and number, and resets the row's effective date to today.
        assertEquals(null, v.getModel().getValue("name"));
        assertEquals(null, v.getModel().getValue("number"));
        assertEquals(kd.bos.servicehelper.TimeServiceHelper.today(), v.getModel().getValue("effectdate", 0));
    }
}
