/*
 * Tests the cost estimate settings form, which edits the single stored cal_setting record
 * identified by SETTING_ID. The setup stores the standards qty and amount, bill type T1 and the
 * automatic standard qty. The tests then try to save or untick standards against bills that use
 * them and against the automatic standard.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

/** The estimate settings over the stored module settings: standards qty and amount, auto standard qty. */
class CalCostEstimateSettingPluginTest extends StoreFixture {

    @BeforeEach
    void setting() {
        save("cal_setting", SETTING_ID, "esstandards", "qty,amount", "expensebilltype", "T1", "autoesstandard", "qty");
    }

    /**
     * Saves an estimate bill with one expense row that uses the given allocation standard, which
     * marks that standard as in use.
     */
    private static void bill(long id, String standard) {
        saveWith(obj("cal_costestimatebill", id), "expenseentity", "estimatestandard", standard);
    }

    /** Saving writes the standards and bill type to the settings unless a dropped standard is in use. */
    @Test
    void saveRefusesStandardsInUse() {
        // A bill uses "amount", so dropping it must be refused.
        bill(1L, "amount");
        FormView v = Host.open("cal_costestimatesetting");
        assertEquals("qty,amount", v.getModel().getValue("esstandards"));

        Host.setValue(v, "esstandards", "qty");
        Host.click(v, "btn_save");
        // Refused, and the stored standards stay unchanged.
        assertEquals("exception: 分摊标准取消的勾选项仍在使用，请保留：[金额]。", v.getNotifications().get(0));
        assertEquals("qty,amount", load("cal_setting", SETTING_ID).getString("esstandards"));

        // Adding a standard drops nothing, so the save passes, writes both fields, returns TRUE
        // and closes the form.
        Host.setValue(v, "esstandards", "qty,amount,weight");
        Host.setValue(v, "expensebilltype", "T2");
        Host.click(v, "btn_save");
        assertEquals("qty,amount,weight", load("cal_setting", SETTING_ID).getString("esstandards"));
        assertEquals("T2", load("cal_setting", SETTING_ID).getString("expensebilltype"));
        assertEquals(Boolean.TRUE, v.getReturnData());
        assertTrue(v.isClosed());
    }

    /** The standards offered are the cost detail's amounts and quantities; the auto standard cannot be unticked. */
    @Test
    void comboAndAutoStandardGuard() {
        FormView v = Host.open("cal_costestimatesetting");
        // Sorted because only the set of offered items is checked, not their order.
        List<String> items = comboValues(v, "esstandards").stream().sorted().collect(Collectors.toList());
        assertEquals(List.of("amount", "qty"), items);

        // Posting only "amount" would untick "qty", which is the automatic standard. The value is
        // restored and a tip explains why.
        Host.postBack(v, "esstandards", "amount");
        assertEquals("qty,amount", v.getModel().getValue("esstandards"));
        assertTrue(v.getNotifications().get(0).startsWith("tip: “数量”已在自动暂估分摊标准中使用"));
        // Unticking "amount" is allowed because no bill uses it in this test.
        Host.postBack(v, "esstandards", "qty");
        assertEquals("qty", v.getModel().getValue("esstandards"));
    }
}
