/*
 * Tests the retroactive adjustment rule form. The data range filter is chosen in a child
 * cal_billfilter dialog and stored twice, as readable text and as JSON in a tag field. The sum key
 * always keeps its base keys. A new rule gets default values, and its org F7 lists the available
 * orgs.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

class CalRetroActiveAdjuRulePluginTest extends StoreFixture {

    /** The data-range filter is picked in the filter dialog and kept as text and JSON; the sum key keeps its base keys. */
    @Test
    void filterAndSumKey() {
        FormView v = Host.open("cal_retroactive_adju_rule");
        // Clicking the field opens the bill filter dialog instead of editing the text, and passes
        // a filter string naming im_transdirbill.
        Host.click(v, "redataranfilter");
        assertEquals("cal_billfilter", v.getShownForms().get(0).getFormId());
        assertTrue(((String) v.getShownForms().get(0).getCustomParam("billfilterstr")).contains("im_transdirbill"));

        FormView dialog = Host.openShown(v);
        // One row filtering billno with compare type 67 on value B1. On close the parent stores it
        // as the text "billno 67 B1" plus the raw JSON.
        String json = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"67\",\"value\":[\"B1\"]}]}";
        dialog.returnDataToParent(Map.of("filter", json));
        Host.close(dialog);
        assertEquals("billno 67 B1", v.getModel().getValue("redataranfilter"));
        assertEquals(json, v.getModel().getValue("redataranfilterjson_tag"));

        // Clearing the text also clears the JSON, so the two cannot disagree.
        Host.setValue(v, "redataranfilter", "");
        assertEquals(null, v.getModel().getValue("redataranfilterjson_tag"));

        // An empty entry and a repeated key: "lot" is kept once, the base keys are added back, and
        // the value ends with a comma. A set comparison is used because the key order is not
        // fixed.
        Host.setValue(v, "muladjustsumkey", "lot,,lot");
        String keys = (String) v.getModel().getValue("muladjustsumkey");
        assertTrue(keys.endsWith(","));
        assertEquals(Set.of("material", "calrange", "caldimension", "lot"), Set.of(keys.split(",")));
    }

    /** A new rule gets the default filter and sum key; its org F7 offers the orgs the user may act on. */
    @Test
    void defaultsAndOrgF7() {
        save("bos_org", 101L, "number", "org101");
        save("bos_org", 102L, "number", "org102");
        FormView v = Host.open("cal_retroactive_adju_rule");
        assertTrue(((String) v.getModel().getValue("redataranfilterjson_tag")).startsWith("{\"filterRow\""));
        // A new rule already starts with a filter JSON and the three base sum keys.
        assertEquals(Set.of("material", "calrange", "caldimension"), Set.of(((String) v.getModel().getValue("muladjustsumkey")).split(",")));
        assertEquals(List.of(101L, 102L), Host.listRows(Host.f7(v, "mulcalorg", 0)));
    }
}
