/*
 * Exercises the cost price scheme bill, its list and their F7s against one cal_costprice record
 * and one cal_pricelib record. prices() stores each with a fixed id and entry rows holding a price
 * number and its lowercased name. The tests open the bill through openBill, set values through
 * Host, and read back row prices, visibility, shown forms and list filters. Parameters set with
 * param are read when a form opens, so combosVisibilityLibraryAndF7 opens a second view after
 * setting them.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.formplugin.StoreFixture;

/** Cost price schemes: the price ways (cal_costprice) and the price library (cal_pricelib) in the store. */
class CostPriceSchemePluginTest extends StoreFixture {

    @BeforeEach
    void prices() {
        priced("cal_costprice", 752057291171328000L, "YS-SGLR-001", "YS-QCJQPJ-001", "YS-DQJQPJ-001");
        // This id is the one the pricelib button is expected to open in
        // combosVisibilityLibraryAndF7.
        priced("cal_pricelib", 747819409392815104L, "ys-cal-003", "ys-cal-008", "ys-cal-018");
    }

    private static void priced(String entity, long id, String... numbers) {
        DynamicObject o = obj(entity, id);
        for (String number : numbers) {
            DynamicObject row = o.getDynamicObjectCollection("entry").addNew();
            row.set("pricenum", number);
            // The name is the lowercased number, for example "YS-SGLR-001" becomes "ys-sglr-001".
            // Library numbers are already lowercase, which is why the srcprice combo shows values
            // like "ys-cal-003".
            row.set("pricename", number.toLowerCase());
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    private static FormView open() {
        // A null pk opens a new, unsaved bill.
        return openBill("cal_costpricescheme", null);
    }

    /** The rows' source and target prices follow the cost price and the price object. */
    @Test
    void rowPricesFollowPriceAndObject() {
        FormView v = open();
        Host.setValue(v, "priceobject", "A");
        // Price object "A" maps the entity object to cal_in_calculate; "D" below maps it to
        // cal_out_calculate.
        assertEquals("cal_in_calculate", v.getModel().getDataEntity().getString("entityobject.id"));
        Host.addRow(v, "entry");
        Host.addRow(v, "entry");
        // A new row's source price defaults to "ys-cal-003", the first library entry.
        assertEquals("ys-cal-003", v.getModel().getValue("srcprice", 1));
        Host.setValue(v, "costprice", "YS-QCJQPJ-001", 1);
        assertEquals("ys-cal-008", v.getModel().getValue("srcprice", 1));
        // Setting the cost price on row 1 moves its source price to "ys-cal-008" and its target
        // price to "ys-cal-003", while row 0 keeps its default.
        assertEquals("ys-cal-003", v.getModel().getValue("destprice", 1));
        assertEquals("ys-cal-003", v.getModel().getValue("srcprice", 0));

        Host.setValue(v, "priceobject", "D");
        assertEquals("cal_out_calculate", v.getModel().getDataEntity().getString("entityobject.id"));
        // Switching the price object resets both rows' prices: row 0 gets "ys-cal-001", and row 1
        // gets "ys-cal-002" as source and "ys-cal-018" as target.
        assertEquals("ys-cal-002", v.getModel().getValue("srcprice", 1));
        assertEquals("ys-cal-018", v.getModel().getValue("destprice", 1));
        assertEquals("ys-cal-001", v.getModel().getValue("srcprice", 0));

        Host.addRow(v, "entryentity");
        Host.setValue(v, "accountcosttype", "B");
        Host.setValue(v, "rangetype", "2");
        // Range type "2" empties entryentity, dropping the row added above, and hides advconap1.
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, v.isVisible("accountcosttype"));
        assertEquals(Boolean.FALSE, v.isVisible("advconap1"));
        Host.setValue(v, "rangetype", "3");
        // Range type "3" blanks the account cost type to an empty string and shows advconap1
        // again.
        assertEquals("", v.getModel().getValue("accountcosttype"));
        assertEquals(Boolean.TRUE, v.isVisible("advconap1"));
    }

    /** The bill filter needs an entity object; the filter dialog's result lands in billfilter_tag. */
    @Test
    void billFilterOfTheEntityObject() {
        FormView v = open();
        Host.click(v, "billfilterdesc");
        // The bill filter cannot open until a price object gives an entity object.
        assertEquals("exception: 请选择适用对象。", v.getNotifications().get(0));

        Host.setValue(v, "priceobject", "B");
        Host.click(v, "billfilterdesc");
        assertEquals("cal_billfilter", v.getShownForms().get(0).getFormId());
        assertEquals("cal_in_expbillcost", v.getShownForms().get(0).getCustomParam("entityNumber"));
        FormView dialog = Host.openShown(v);
        dialog.returnDataToParent(Map.of("filter", "{\"filterRow\":[]}"));
        Host.close(dialog);
        // The filter string from the dialog's returned map is stored verbatim in billfilter_tag.
        assertEquals("{\"filterRow\":[]}", v.getModel().getValue("billfilter_tag"));
    }

    /** Price combos, parameter-driven columns, the price library and the F7 filters. */
    @Test
    void combosVisibilityLibraryAndF7() {
        FormView v = open();
        // By default only two of the three stored price ways are offered; after the parameters
        // below all three are.
        assertEquals(List.of("YS-SGLR-001", "YS-QCJQPJ-001"), comboValues(v, "costprice"));
        assertEquals(List.of("ys-cal-003", "ys-cal-008", "ys-cal-018"), comboValues(v, "srcprice"));
        assertEquals(Boolean.FALSE, v.isVisible("srcprice"));
        assertEquals(Boolean.FALSE, v.isVisible("mulsubelement"));

        param(CalDbParamConstant.PROFITCENTER_SHOW_CURRENT_AVG, "true");
        param(CalDbParamConstant.COST_SHCEME_SHOW_COSTPRICE, "true");
        param(CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT, "true");
        FormView shown = open();
        assertEquals(3, comboValues(shown, "costprice").size());
        assertEquals(Boolean.TRUE, shown.isVisible("srcprice"));
        assertEquals(Boolean.TRUE, shown.isVisible("mulsubelement"));
        Host.setValue(shown, "priceobject", "C");
        // Price object "C" hides mulsubelement even when the parameter shows it.
        assertEquals(Boolean.FALSE, shown.isVisible("mulsubelement"));

        Host.click(shown, "pricelib");
        assertEquals(747819409392815104L, ((BillShowParameter) shown.getShownForms().get(0)).getPkId());

        save("cal_calbillrule", 1L, "sourcebill", "im_purinbill", "enable", "1");
        save("cal_calbillrule", 2L, "sourcebill", "im_saloutbill", "enable", "0");
        String entityFilter = Host.f7(shown, "entityobject", 0).getListFilterParameter().getFilter().toString();
        // Only the source bill of the enabled rule (enable "1") is expected in the entity object
        // filter.
        assertTrue(entityFilter.contains("im_purinbill") && !entityFilter.contains("im_saloutbill"), entityFilter);
        save("cal_bd_costsubelement", 5L, "syncflag", "1", "enable", "1");
        save("cal_bd_costsubelement", 6L, "syncflag", "0", "enable", "1");
        // Only sub-element 5, with syncflag "1", is listed; 6 is enabled but has syncflag "0".
        assertEquals(List.of(5L), Host.listRows(Host.f7(shown, "mulsubelement", 0)));
    }

    /** The list hides the sub-element columns, drops the group type, and offers and reads a blank choice. */
    @Test
    void listColumnsAndBlankFilterItems() {
        ListView v = openList("cal_costpricescheme");
        assertEquals(Boolean.FALSE, v.isVisible("mulsubelement.name"));
        // Of the offered values "A", "B" and "D", the list keeps "A" and "B".
        assertEquals(List.of("A", "B"), Host.compareCombo(v, "accountcosttype", "A", "B", "D"));
        SchemeFilterColumn range = (SchemeFilterColumn) v.getSchemeFilterColumns().get(0);
        // The first filter column gets an extra last item with value "X".
        assertEquals("X", range.getComboItems().get(range.getComboItems().size() - 1).getValue());
        assertEquals(0, ((SchemeFilterColumn) v.getSchemeFilterColumns().get(2)).getComboItems().size());

        List<QFilter> filters = Host.listFilters(v, new QFilter("rangetype", "=", "X"), new QFilter("number", "=", "X"));
        assertEquals(2, filters.size());
        // A rangetype filter on "X" is rewritten to a single space, while the number filter on "X"
        // passes through unchanged.
        assertTrue(filters.stream().anyMatch(f -> "rangetype".equals(f.getProperty()) && " ".equals(f.getValue())));
        assertTrue(filters.stream().anyMatch(f -> "number".equals(f.getProperty()) && "X".equals(f.getValue())));
    }
}
