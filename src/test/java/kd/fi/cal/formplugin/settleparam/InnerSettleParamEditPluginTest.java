/*
 * Exercises the inner settlement parameter form: saving and reopening its filter grid, and the
 * supentry and dementry rows that the form rebuilds from the stored datainfo rows. data() stores
 * warehouses, orgs, org 1's profit center mappings, and rule 900 with three datainfo rows built by
 * rule(). Most tests click a row cell to show a dialog, open it with Host.openShown, return data
 * and close it, then read the row back. Row indexes follow the stored order: supentry row 0 is
 * warehouse and row 1 is owner, and dementry row 0 is owner type.
 */
package kd.fi.cal.formplugin.settleparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * The inner settlement parameter form: a rule (id 900) whose stored datainfo rows hold one supply
 * dimension (warehouse, constant), one supply owner dimension and one demand dimension (owner
 * type, constant); warehouses 501 and 502; org 1 may use profit centers 101 and 102.
 */
class InnerSettleParamEditPluginTest extends StoreFixture {

    @BeforeEach
    void data() {
        save("bd_warehouse", 501L, "name", "WH1");
        save("bd_warehouse", 502L, "name", "WH2");
        save("bos_org", 101L, "name", "PC1", "status", "C", "enable", "1");
        save("bos_org", 102L, "name", "PC2", "status", "C", "enable", "1");
        // Org 103 has status "B" and no mapping; the owner list in
        // j135OwnerListsEnabledRowsOfTheOwnerType is expected to leave it out.
        save("bos_org", 103L, "name", "PC3", "status", "B", "enable", "1");
        save("bd_profitcentermapping", 1L, "org", 1L, "profitcenter", 101L);
        save("bd_profitcentermapping", 2L, "org", 1L, "profitcenter", 102L);
        DynamicObject rule = obj("cal_innersettleparam", 900L);
        // Only the owner row carries an owner type ("bos_org"); the other two rows leave it null.
        rule("sup", "entry.warehouse", "e", null, rule);
        rule("sup", "entry.owner", "e", "bos_org", rule);
        rule("dem", "entry.ownertype", "e", null, rule);
        Store.save(rule);
    }

    @Test
    void j134SavedFilterComesBackOnTheGrid() {
        FormView v = Host.open("cal_innersettleparam");
        FilterGrid grid = v.getControl("filtergridap");
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("calorg.number");
        row.setCompareType("67");
        row.getValue().add("org101");
        // The row is added straight to the grid state before saving, so the reopened grid can only
        // show it if save wrote it to the rule.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
        Host.doOperation(v, "save");

        FilterGrid reopened = open(v.getModel().getDataEntity().getPkValue()).getControl("filtergridap");
        // The reopened grid filters cal_costrecord_subentity, and its filter columns include the
        // stored dimension keys.
        assertEquals("cal_costrecord_subentity", reopened.getEntityNumber());
        assertTrue(reopened.getFilterColumns().contains("entry.warehouse"));
        SimpleFilterRow kept = reopened.getFilterGridState().getFilterCondition().getFilterRow().get(0);
        assertEquals("calorg.number", kept.getFieldName());
        assertEquals(List.of("org101"), kept.getValue());
    }

    @Test
    void j135DimensionPickedFromTheTreeLandsInItsRow() {
        FormView v = open(900L);
        // The new row becomes supentry index 2, after the two rows rebuilt from storage.
        v.getModel().createNewEntryRow("supentry");
        Host.click(v, "sup_targetfieldname", 2);
        FormView tree = Host.openShown(v);
        assertEquals("mscommon_colstree_select", tree.getFormShowParameter().getFormId());
        // The tree arrives as a JSON string in jsonTree; the first node's children are the
        // selectable fields.
        JSONArray fields = JSON.parseArray((String) tree.getFormShowParameter().getCustomParam("jsonTree"))
                .getJSONObject(0).getJSONArray("children");
        // warehouse and owner are used already, so the tree offers the other dimensions only
        assertEquals("[entry.adminorg, entry.ecostcenter, entry.location, entry.materialnum, entry.storageorgunit]",
                fields.stream().map(f -> ((JSONObject) f).getString("id")).sorted().toList().toString());
        JSONObject picked = (JSONObject) fields.stream().filter(f -> ((JSONObject) f).getString("id").endsWith("materialnum")).findFirst().get();
        // The tree returns a JSON array string of the picked nodes, here one.
        tree.returnDataToParent(new JSONArray(List.of(picked)).toJSONString());
        Host.close(tree);

        assertEquals("entry.materialnum", v.getModel().getValue("sup_targetfieldkey", 2));
        assertEquals("materialnum", v.getModel().getValue("sup_targetfieldname", 2));
        assertEquals("e", v.getModel().getValue("sup_valuetype", 2));
        // The dimension key is stored in full while the name drops the "entry." prefix. The value
        // type is "e" and its cell at row 2 is locked.
        assertFalse(v.isEnabled("sup_valuetype#2"));
    }

    @Test
    void j135ANewRowAsksForItsDimensionFirst() {
        FormView v = open(900L);
        v.getModel().createNewEntryRow("dementry");
        // The new dementry row is the last one, count − 1. Clicking its constant before choosing a
        // dimension only gives a tip and opens nothing.
        Host.click(v, "dem_constantsdesc", v.getModel().getEntryRowCount("dementry") - 1);
        assertEquals(List.of("tip: 请选择归集维度。"), v.getNotifications());
    }

    @Test
    void j135ConstantPickedFromTheF7ListLandsInItsRow() {
        FormView v = open(900L);
        Host.click(v, "sup_constantsdesc", 0);
        ListView list = (ListView) Host.openShown(v);
        assertEquals("bd_warehouse", list.getBillFormId());
        Host.returnRows(list, 502L);

        assertEquals("WH2", v.getModel().getValue("sup_constantsdesc", 0));
        assertEquals("502", v.getModel().getValue("sup_constants", 0));
        // The description gets the warehouse name, and both constants and tag get the id as the
        // string "502".
        assertEquals("502", v.getModel().getValue("sup_constants_tag", 0));
    }

    @Test
    void j135ComboItemPickedLandsInItsRow() {
        FormView v = open(900L);
        Host.click(v, "dem_constantsdesc", 0);
        FormView combo = Host.openShown(v);
        List<Map<String, Object>> items = combo.getFormShowParameter().getCustomParam("comboProp");
        assertEquals("供应商", items.get(1).get("Name"));
        // The tag is expected to become "bd_supplier", so that is the Value of combo item 1 sent
        // back as the expression.
        combo.returnDataToParent("{\"exprTran\":\"供应商\",\"expression\":\"" + items.get(1).get("Value") + "\"}");
        Host.close(combo);

        assertEquals("供应商", v.getModel().getValue("dem_constantsdesc", 0));
        assertEquals("bd_supplier", v.getModel().getValue("dem_constants_tag", 0));
    }

    @Test
    void j135ConditionValueLandsInItsRowCutTo100Characters() {
        FormView v = open(900L);
        // With value type "c", clicking the constant opens a condition form on the row's base
        // entity instead of a list.
        Host.setValue(v, "sup_valuetype", "c", 0);
        Host.click(v, "sup_constantsdesc", 0);
        FormView condition = Host.openShown(v);
        FormShowParameter p = condition.getFormShowParameter();
        assertEquals("bd_warehouse", p.getCustomParam("baseentityid"));
        String functions = p.getCustomParam("functiontypes");
        assertTrue(functions.contains("GetSrcEntityNumber") && !functions.contains("Substr"));
        String description = "仓库".repeat(60);
        String json = "{\"description\":\"" + description + "\"}";
        condition.returnDataToParent(json);
        Host.close(condition);

        // The description is 60 × 2 = 120 characters. Both the description and the JSON are cut to
        // their first 96 characters plus "...", making 99 in all, while the tag keeps the full
        // JSON.
        assertEquals(description.substring(0, 96) + "...", v.getModel().getValue("sup_constantsdesc", 0));
        assertEquals(json.substring(0, 96) + "...", v.getModel().getValue("sup_constants", 0));
        assertEquals(json, v.getModel().getValue("sup_constants_tag", 0));
    }

    @Test
    void j135OwnerListsEnabledRowsOfTheOwnerType() {
        FormView v = open(900L);
        Host.click(v, "sup_constantsdesc", 1);
        ListShowParameter p = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("10", p.getCustomParam("initOrgFuncId"));
        // Only profit centers 101 and 102 are listed.
        assertEquals(List.of(101L, 102L), Host.listRows(p));
        Host.returnRows((ListView) Host.openShown(v), 101L);
        assertEquals("PC1", v.getModel().getValue("sup_constantsdesc", 1));
        assertEquals("101", v.getModel().getValue("sup_constants_tag", 1));

        Host.setValue(v, "sup_ownertype", null, 1);
        Host.click(v, "sup_constantsdesc", 1);
        // With the owner type cleared, the constant F7 cannot pick an entity and only gives a tip.
        assertTrue(v.getNotifications().contains("tip: 请先选择货主类型。"));
    }

    @Test
    void j136EntriesRebuiltFromStoredRowsAndChangesClearDependents() {
        FormView v = open(900L);
        assertEquals(2, v.getModel().getEntryRowCount("supentry"));
        assertEquals(1, v.getModel().getEntryRowCount("dementry"));
        assertEquals("entry.owner", v.getModel().getValue("sup_targetfieldkey", 1));
        assertEquals("bos_org", v.getModel().getValue("sup_ownertype", 1));
        assertTrue(v.isEnabled("sup_valuetype#0"));
        // Rebuilding the entries on load does not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());

        Host.setValue(v, "sup_ownertype", "bd_supplier", 1);
        // Changing the owner type clears the row's constant and description, which were stored as
        // "old".
        assertNull(v.getModel().getValue("sup_constants", 1));
        assertNull(v.getModel().getValue("sup_constantsdesc", 1));
        assertTrue(v.getModel().getDataChanged());
        Host.setValue(v, "sup_constantsdesc", "typed", 0);
        assertNull(v.getModel().getValue("sup_constants_tag", 0));
        Host.setValue(v, "sup_targetfieldname", "", 0);
        // Typing a description clears the tag, and blanking the dimension name clears its key.
        assertNull(v.getModel().getValue("sup_targetfieldkey", 0));
    }

    @Test
    void j136ProfitCenterF7LeavesOutTheOtherSidesCenter() {
        FormView v = Host.open("cal_innersettleparam");
        Host.setValue(v, "cpprofitcenter", 102L);
        // The profit center F7 leaves out 102, the center already chosen as cpprofitcenter.
        // cpprofitcenter still lists both, because profitcenter is empty.
        assertEquals(List.of(101L), Host.listRows(Host.f7(v, "profitcenter", -1)));
        assertEquals(List.of(101L, 102L), Host.listRows(Host.f7(v, "cpprofitcenter", -1)));
    }

    private static FormView open(Object pk) {
        return openBill("cal_innersettleparam", pk);
    }

    private static void rule(String side, String key, String valueType, String ownerType, DynamicObject rule) {
        DynamicObject row = rule.getDynamicObjectCollection("datainfo").addNew();
        row.set("columntype", side);
        row.set("targetfieldkey", key);
        // Drops the six-character "entry." prefix, for example "entry.warehouse" becomes
        // "warehouse".
        row.set("targetfieldname", key.substring(6));
        row.set("valuetype", valueType);
        // All three constant fields start as "old", so a cleared field shows as null and a
        // rewritten one shows its new value.
        row.set("constants", "old");
        row.set("constants_tag", "old");
        row.set("constantsdesc", "old");
        row.set("ownertype", ownerType);
    }
}
