/*
 * Tests the check item form. Custom mode "A" sets a fixed check class and limits the business
 * object choice to the entities cal_setting allows. The chosen object's fields fill the exception
 * message field list and feed the condition form, and mode "B" clears it all again. The condition
 * form returns JSON whose exprTran becomes the shown filter text. A saved item shows that text
 * when opened, and a new item with no object refuses to open the condition form.
 */
package kd.fi.cal.formplugin.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.fi.cal.formplugin.StoreFixture;

/** Check items: the settings let data checks check cost records (cal_costrecord) only. */
class DataCheckItemPluginTest extends StoreFixture {
    /**
     * Condition JSON: exprTran is the readable text shown in customfiltertext, and filterCondition
     * holds a single row, costaccount > 0.
     */
    private static final String CONDITION = "{\"exprTran\":\"costaccount > 0\",\"filterCondition\":{\"filterRow\":"
            + "[{\"fieldName\":\"costaccount\",\"compareType\":\">\",\"value\":[\"0\"]}]}}";

    @BeforeEach
    void data() {
        save("bos_entityobject", "cal_costrecord", "number", "cal_costrecord");
        save("bos_entityobject", "cal_costadjustbill", "number", "cal_costadjustbill");
        // The setting lists only cal_costrecord in checkobject. The bizobject F7 must therefore
        // leave out cal_costadjustbill even though that entity exists.
        saveWith(obj("cal_setting", SETTING_ID), "checkobject", "fbasedataid", Store.load("bos_entityobject", "cal_costrecord"));
    }

    @Test
    void aCustomItemGetsItsCheckClassObjectFieldsAndFilter() {
        FormView v = Host.open("cal_checkitem");
        Host.setValue(v, "checkmode", "A");
        assertEquals("kd.fi.cal.business.datacheck.item.CustomDataCheck", v.getModel().getValue("plugin"));
        assertTrue(v.isVisible("bizobject"));
        // In custom mode the class is fixed, so the plugin field is hidden.
        assertEquals(Boolean.FALSE, v.isVisible("plugin"));
        assertEquals(List.of("cal_costrecord"), ids(v));

        Host.setValue(v, "bizobject", "cal_costrecord");
        List<String> fields = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) v.getControl("expmsgfields")).getComboItems()) {
            fields.add(item.getValue());
        }
        // The message field combo is built from the fields of the chosen object.
        assertTrue(fields.contains("costaccount"), fields.toString());

        Host.click(v, "customfiltertext");
        FormShowParameter condition = v.getShownForms().get(0);
        assertEquals("cal_condition", condition.getFormId());
        assertEquals("cal_costrecord", condition.getCustomParam("entityNumber"));
        // treenodes is JSON that lists the object's fields by id.
        assertTrue(((String) condition.getCustomParam("treenodes")).contains("\"id\":\"costaccount\""));
        FormView child = Host.openShown(v);
        // Returning data from the child writes the JSON to customfilter_tag and its exprTran to
        // customfiltertext.
        child.returnDataToParent(CONDITION);
        Host.close(child);
        assertEquals(CONDITION, v.getModel().getValue("customfilter_tag"));
        assertEquals("costaccount > 0", v.getModel().getValue("customfiltertext"));

        Host.setValue(v, "checkmode", "B");
        // Mode B clears both the class and the object, and shows the plugin field for input.
        assertNull(v.getModel().getValue("plugin"));
        assertNull(v.getModel().getValue("bizobject"));
        assertTrue(v.isVisible("plugin"));
    }

    private static List<Object> ids(FormView v) {
        List<Object> ids = new ArrayList<>();
        // Runs the F7 list filter against bos_entityobject and returns the ids it lets through.
        for (DynamicObject row : Store.query("bos_entityobject", "id",
                new kd.bos.orm.query.QFilter[] {Host.f7(v, "bizobject", 0).getListFilterParameter().getFilter()}, null, -1)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    void aSavedItemShowsItsConditionTextAndNeedsAnObjectForTheFilter() {
        save("cal_checkitem", 21L, "checkmode", "A", "bizobject", "cal_costrecord", "customfilter_tag", CONDITION);
        FormView v = openBill("cal_checkitem", 21L);
        assertEquals("costaccount > 0", v.getModel().getValue("customfiltertext"));
        // The message fields show because the saved item has an object.
        assertTrue(v.isVisible("expmsgfields"));

        FormView fresh = Host.open("cal_checkitem");
        Host.click(fresh, "customfiltertext");
        // With no object chosen, clicking the filter text gives a notice instead of opening a
        // form.
        assertEquals("exception: 请选择业务对象。", fresh.getNotifications().get(0));
    }
}
