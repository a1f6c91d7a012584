/*
 * Tests the cost price log list's org and account filters, and BusinessLogLinkHandler, which turns
 * a log link (entity, target kind, JSON parameters) into a shown bill or list. The filters offer
 * only enabled accounts of permitted orgs and narrow to the chosen org.
 */
package kd.fi.cal.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.formplugin.StoreFixture;

/** The cost price log list's filters and the log link handler: orgs 101 and 102, accounts 501-503. */
class LogTest extends StoreFixture {
    @BeforeEach
    void data() {
        save("bos_org", 101L, "name", "org101");
        save("bos_org", 102L, "name", "org102");
        save("cal_bd_costaccount", 501L, "name", "A501", "calorg", 101L, "enable", "1");
        save("cal_bd_costaccount", 502L, "name", "A502", "calorg", 102L, "enable", "1");
        // Account 503 is disabled and is never offered; 502 belongs to org 102.
        save("cal_bd_costaccount", 503L, "name", "A503", "calorg", 101L, "enable", "0");
    }

    /**
     * Collects the captions of the combo items of the filter column with the given field name. The
     * list is empty when no such column exists.
     */
    private static List<String> offered(ListView v, String field) {
        List<String> names = new ArrayList<>();
        for (CommonFilterColumn c : Host.filterColumns(v)) {
            if (c.getFieldName().equals(field)) {
                c.getComboItems().forEach(i -> names.add(i.getCaption().toString()));
            }
        }
        return names;
    }

    @Test
    void accountAndOrgFiltersFollowTheChosenOrgOrThePermittedOnes() {
        ListView v = openList("cal_getcostprice_log");
        assertEquals(List.of("A501", "A502"), offered(v, "costaccount.name"));
        assertEquals(List.of(501L, 502L), ids("cal_bd_costaccount", Host.filterF7(v, "costaccount.name")));
        assertEquals(List.of(101L, 102L), ids("bos_org", Host.filterF7(v, "calorg.name")));

        // Filtering by org 101 narrows the account combo to that org's accounts.
        Host.setFilter(v, "calorg.id", 101L);
        assertEquals(List.of("A501"), offered(v, "costaccount.name"));
    }

    @Test
    void aLinkOpensTheBillWithItsParamsOrTheListWithItsFilter() {
        FormView v = Host.open("cal_getcostprice_log");
        // A "form" link opens the bill in a new main tab, with each JSON key passed as a custom
        // parameter.
        BusinessLogLinkHandler.handleLinkClick(v, new LogLinkInfo("cal_costadjustbill", "form", "{\"billno\":\"CA-1\"}"));
        BillShowParameter bill = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("cal_costadjustbill", bill.getFormId());
        assertEquals("CA-1", bill.getCustomParam("billno"));
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());

        save("cal_calbillrule", 1L, "billno", "R1", "org", 101L);
        save("cal_calbillrule", 2L, "billno", "R2", "org", 101L);
        save("cal_calbillrule", 3L, "billno", "R3", "org", 101L);
        save("cal_calbillrule", 4L, "billno", "R1", "org", 102L);
        // A "list" link filters by the billno array and the org, so rule 3 (R3) and rule 4 (R1 of
        // org 102) are left out.
        BusinessLogLinkHandler.handleLinkClick(v, new LogLinkInfo("cal_calbillrule", "list", "{\"billno\":[\"R1\",\"R2\"],\"org\":101}"));
        ListShowParameter rules = (ListShowParameter) v.getShownForms().get(1);
        assertEquals(List.of(1L, 2L), Host.listRows(rules));

        // A link with no target kind opens the list and passes the raw JSON as the logLinkFilter
        // parameter.
        BusinessLogLinkHandler.handleLinkClick(v, new LogLinkInfo("cal_costrecord", null, "{\"id\":5}"));
        ListShowParameter records = (ListShowParameter) v.getShownForms().get(2);
        assertEquals("cal_costrecord", records.getBillFormId());
        assertEquals("{\"id\":5}", records.getCustomParam("logLinkFilter"));

        // An empty entity with null parameters shows nothing and raises no notification, so the
        // count stays at 3.
        BusinessLogLinkHandler.handleLinkClick(v, new LogLinkInfo("", "form", null));
        assertEquals(3, v.getShownForms().size());
        assertTrue(v.getNotifications().isEmpty());
    }
}
