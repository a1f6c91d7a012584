/*
 * Tests the main settings form, which edits the single cal_setting record identified by
 * SETTING_ID. On opening, the form repairs stored column lists, for example by dropping unknown
 * fields and adding implied ones. It writes the repair to storage without marking the page as
 * changed, and builds its combo items from entity fields. Later edits that would drop values still
 * used by dimensions or divide-basis records are undone with a message. Group column choices pull
 * in the columns they imply.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

class CalSettingPluginTest extends StoreFixture {

    /**
     * The settings form is opened through a BaseShowParameter rather than by form id alone.
     */
    private static FormView openSetting() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("cal_setting");
        return Host.open(p);
    }

    /** Opening the settings heals the stored record and the page, without marking it edited. */
    @Test
    void openHealsStoredSettings() {
        // Comma-wrapped lists: "bogus" is no real field, costcenterorg is not kept as a group
        // column, and the dimension list lacks profitcenter.
        save("cal_setting", SETTING_ID, "calculateincostfilter", ",warehouse,bogus,", "expcostfilter", ",owner,",
                "caldimensioncols", ",lot,", "calgroupcols", ",costcenterorg,warehouse,", "esstandards", "qty,amount");
        FormView v = openSetting();

        // The unknown field is dropped in storage, a dimension list of ",lot," gains profitcenter,
        // and the group list keeps only warehouse.
        assertEquals(",warehouse,", load("cal_setting", SETTING_ID).getString("calculateincostfilter"));
        assertEquals(",owner,", load("cal_setting", SETTING_ID).getString("expcostfilter"));
        assertEquals(",lot,profitcenter,", load("cal_setting", SETTING_ID).getString("caldimensioncols"));
        assertEquals(",warehouse,", load("cal_setting", SETTING_ID).getString("calgroupcols"));
        assertEquals(",warehouse,", v.getModel().getValue("calculateincostfilter"));
        // The repair does not mark the page as edited.
        assertFalse(v.getModel().getDataChanged());
        // combos: the cost detail's amounts and quantities, the balance's base data and text fields
        assertEquals(Set.of("qty", "amount", "weight", "times"), Set.copyOf(comboValues(v, "esstandards")));
        assertEquals(List.of("qty", "amount"), comboValues(v, "autoesstandard"));
        assertEquals(List.of("assist", "lot"), comboValues(v, "caldimensioncols").subList(0, 2));
        assertTrue(comboValues(v, "calgroupcols").containsAll(List.of("calorg", "warehouse", "ownertype")));
    }

    /** Only one of the two filters set: the other is left alone instead of failing the open. */
    @Test
    void openHealsOneFilterAlone() {
        // Only one of the two filters is stored, so expcostfilter is null.
        save("cal_setting", SETTING_ID, "calculateincostfilter", ",bogus,warehouse,");
        FormView v = openSetting();
        assertEquals(",warehouse,", load("cal_setting", SETTING_ID).getString("calculateincostfilter"));
        assertNull(load("cal_setting", SETTING_ID).getString("expcostfilter"));
        // The notifications are passed as the failure message, so a failed check shows what the
        // form raised.
        assertTrue(v.getNotifications().isEmpty(), v.getNotifications().toString());
    }

    /** The group-cost section is shown only under licence; the stand-in refuses, so it stays hidden. */
    @Test
    void groupCostSectionHiddenWithoutLicence() {
        save("cal_setting", SETTING_ID, "groupcostenable", true, "groupcostmodel", "C");
        FormView v = openSetting();
        assertEquals(Boolean.FALSE, v.isVisible("groupcostsetting"));
        // Null means the enabled state was never set, as opposed to explicitly set to false.
        assertNull(v.isEnabled("groupcostenable"));
        assertNull(v.isEnabled("groupcostmodel"));
    }

    /** Edits that would drop values in use are refused; group columns pull in what they imply. */
    @Test
    void editGuardsValuesInUse() {
        // Dimension record 1 uses "assist", and divide-basis record 2, named 按仓位, uses "location".
        save("cal_setting", SETTING_ID, "caldimensioncols", ",lot,assist,profitcenter,", "dividebasiscols", ",warehouse,location,");
        save("cal_bd_caldimension", 1L, "caldimension", ",assist,");
        save("cal_bd_dividebasis", 2L, "name", "按仓位", "dividebasis", ",location,");
        FormView v = openSetting();

        // Dropping "assist" is refused and the old list is restored.
        Host.setValue(v, "caldimensioncols", ",lot,profitcenter,");
        assertTrue(v.getNotifications().get(0).startsWith("exception: 核算维度取消的勾选项仍在使用"));
        assertEquals(",lot,assist,profitcenter,", v.getModel().getValue("caldimensioncols"));
        // Dropping "lot" is allowed, and profitcenter is added back.
        Host.setValue(v, "caldimensioncols", ",assist,");
        assertEquals(",assist,profitcenter,", v.getModel().getValue("caldimensioncols"));

        // Dropping "location" is refused, and the message names the record that uses it.
        Host.postBack(v, "dividebasiscols", ",warehouse,");
        assertEquals(",warehouse,location,", v.getModel().getValue("dividebasiscols"));
        assertTrue(v.getNotifications().get(1).contains("按仓位"));
        // Dropping "warehouse" is allowed because no record uses it.
        Host.postBack(v, "dividebasiscols", ",location,");
        assertEquals(",location,", v.getModel().getValue("dividebasiscols"));

        // Choosing "location" alone adds "warehouse" and "storageorgunit", giving three columns in
        // all.
        Host.setValue(v, "calgroupcols", "location");
        List<String> group = List.of(((String) v.getModel().getValue("calgroupcols")).split(","));
        assertEquals(3, group.size());
        assertTrue(group.containsAll(List.of("location", "warehouse", "storageorgunit")));
    }
}
