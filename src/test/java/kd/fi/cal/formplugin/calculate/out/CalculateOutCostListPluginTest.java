/*
 * Tests the calculate-out report list. One test checks how cells turn stored divide basis values
 * and calc dimension values into display text. The other checks how caller parameters become a
 * list filter, filter column defaults and the compare types offered.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalculateOutCostListPluginTest extends OutFixture {

    @Test
    void cellsShowTheNamesOfTheDimensionValues() {
        // Two comma-separated divide basis values. They must show as "org101+空;org101+WH1": org
        // 101 by its number, and warehouse 701 by WH1.
        SaveServiceHelper.save(new DynamicObject[] {report(900L, "billno", "R1", "dividebasisvalue", "101_0&@,101_701")});
        // A report of a calc range with entry rows leaves its divide basis values unread.
        saveWith(obj("cal_bd_calrange", 1201L, "masterid", 1201L, "enable", true), "entry", "calorg", 101L);
        SaveServiceHelper.save(new DynamicObject[] {report(901L, "billno", "R2", "calrange", 1201L)});
        List<Map<String, Object>> rows = Host.listData(openList("cal_calculateoutrpt"), "billno", "calrange",
                "dividebasis.dividebasis", "caldimension.caldimension");
        assertEquals(2, rows.size());
        assertEquals("org101+空;org101+WH1", rows.get(0).get("dividebasisvalue"));
        // The calc dimension value 55 shows unchanged.
        assertEquals("55", rows.get(0).get("caldimensionvalue"));
        // For the calc range report, the cell holds a single space.
        assertEquals(" ", rows.get(1).get("dividebasisvalue"));
    }

    @Test
    void callerFilterDefaultsAndCompareTypes() {
        // Caller parameters: a filter string, org id 101 and account id 201.
        ListView v = openList("cal_calculateoutrpt", "filter", "billno = 'R1'", "cus_orgId", 101L, "cus_costaccount", 201L);
        assertTrue(Host.listFilters(v).stream().anyMatch(f -> f.toString().contains("billno = 'R1'")));
        Map<String, Object> defaults = new java.util.HashMap<>();
        for (CommonFilterColumn column : Host.filterColumns(v)) {
            defaults.put(column.getFieldName(), column.getDefaultValue());
        }
        // The passed ids become the default values of the number filter columns, as "101" and
        // "201".
        assertEquals(Map.of("calorg.number", "101", "costaccount.number", "201"), defaults);
        // Of the two compare types offered, caldimensionvalue keeps only 59, while billno keeps
        // both.
        assertEquals(List.of("59"), Host.compareTypes(v, "caldimensionvalue", "59", "67"));
        assertEquals(List.of("59", "67"), Host.compareTypes(v, "billno", "59", "67"));
    }
}
