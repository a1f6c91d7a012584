/*
 * Checks how the cost record list ties its account filter to its org filter. Accounts of orgs 101
 * and 102, differing in enable and main flags, are saved, then the list is opened and its filters
 * are set and searched. The assertions read the filter columns' defaults and items, the field
 * names a search applies, and what the F7 lookups offer.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

class CalOrgAcctLinkListPluginTest extends BaseFixture {

    private static String accountDefault(ListView v) {
        // Column index 1 is the account filter, whose default the assertions follow.
        return Host.filterColumns(v).get(1).getDefaultValue();
    }

    @Test
    void accountFilterFollowsChosenOrg() {
        save("cal_bd_costaccount", 401L, "number", "CA401", "calorg", 101L, "enable", "1", "ismainaccount", false);
        save("cal_bd_costaccount", 402L, "number", "CA402", "calorg", 101L, "enable", "1", "ismainaccount", true);
        save("cal_bd_costaccount", 403L, "number", "CA403", "calorg", 102L, "enable", "1", "ismainaccount", false);
        // 402 is org 101's only enabled main account; 404 is main but disabled, which shows
        // enabled accounts are preferred over main ones.
        save("cal_bd_costaccount", 404L, "number", "CA404", "calorg", 102L, "enable", "0", "ismainaccount", true);
        ListView v = openList("cal_costrecord_subentity");
        // With no org chosen, the permitted orgs' accounts are offered, enabled main ones first.
        assertEquals("402", accountDefault(v));

        Host.setFilter(v, "costaccount.id", 402L);
        Host.setFilter(v, "calorg.id", 102L);
        // With org 102 chosen, the items are both of 102's accounts, disabled 404 included, while
        // the default is the enabled 403.
        assertEquals(List.of("403", "404"), Host.filterColumns(v).get(1).getComboItems().stream().map(i -> i.getValue()).toList());
        assertEquals("403", accountDefault(v));

        // After the org changed, the account chosen for the old org no longer narrows a search.
        List<Map<String, List<Object>>> applied = Host.search(v);
        // Account 402 was picked under org 101, so only the org condition is applied.
        assertEquals(List.of(List.of("calorg.id")), applied.stream().map(f -> f.get("FieldName")).toList());
        // An account then chosen for the same org does.
        Host.setFilter(v, "costaccount.id", 403L);
        applied = Host.search(v);
        assertEquals(List.of(List.of("costaccount.id"), List.of("calorg.id")), applied.stream().map(f -> f.get("FieldName")).toList());

        // The account F7 under org 102 offers only enabled 403; the org F7 offers all four saved
        // orgs.
        assertEquals(List.of(403L), ids("cal_bd_costaccount", Host.filterF7(v, "costaccount.number")));
        assertEquals(List.of(101L, 102L, 103L, 104L), ids("bos_org", Host.filterF7(v, "calorg.number")));
    }

    @Test
    void customPeriodComparesLeaveDateColumns() {
        ListView v = openList("cal_costrecord_subentity");
        // For the date column bookdate, the custom period compare types are removed and only "105"
        // is kept; for billno they are left in place.
        assertEquals(List.of("105"), Host.compareTypes(v, "bookdate", "cal_thisperiod", "105", "cal_lastperiod"));
        assertTrue(Host.compareTypes(v, "billno", "cal_thisperiod").contains("cal_thisperiod"));
    }
}
