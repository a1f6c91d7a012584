/*
 * Checks the cost range list's add-entry operation, its refusal to close, and its filter defaults.
 * range() saves ranges of head org 101 with a chosen status and number of entry rows. Each
 * scenario selects rows or opens the list with custom parameters, then reads the notifications,
 * the shown forms or the close result.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalRangeListPluginTest extends BaseFixture {

    /**
     * Entry rows are added empty; only their count matters to the add-entry check.
     */
    private static DynamicObject range(long id, String status, int entries) {
        DynamicObject range = obj("cal_bd_calrange", id, "headcalorg", 101L, "status", status, "enable", "1");
        for (int i = 0; i < entries; i++) {
            range.getDynamicObjectCollection("entry").addNew();
        }
        SaveServiceHelper.save(new DynamicObject[] {range});
        return range;
    }

    @Test
    void addEntryOpensOneAuditedRangeWithEntries() {
        range(501L, "C", 1);
        range(502L, "C", 0);
        range(503L, "A", 1);
        ListView v = openList("cal_bd_calrange");
        Host.selectRows(v, 503L);
        Host.doOperation(v, "saveaddentry");
        Host.selectRows(v, 502L);
        Host.doOperation(v, "saveaddentry");
        // Tips come in click order: 503 fails because it is unaudited (status A), and 502 fails
        // because it has no entries.
        assertEquals(List.of("tip: 仅审核且启用状态下才可追加分录。", "tip: 空分录的核算范围不允许追加分录。"), v.getNotifications());

        Host.selectRows(v, 501L);
        Host.doOperation(v, "saveaddentry");
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("cal_bd_calrange", shown.getFormId());
        assertEquals(501L, shown.getPkId());
        // The audited range with an entry opens as a bill in EDIT status, flagged by isaddentry
        // "1".
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals("1", shown.getCustomParam("isaddentry"));
    }

    @Test
    void closeRefusedWhileListedRangesAreUnaudited() {
        range(501L, "C", 1);
        DynamicObject unaudited = range(502L, "A", 1);
        // The ids come as one comma string; the empty piece between the commas does not stop 501
        // and 502 from being checked.
        ListView v = openList("cal_bd_calrange", "calrange_ids", "501,,502");
        assertFalse(Host.close(v));
        assertTrue(v.getNotifications().contains("error: 该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出。"));

        unaudited.set("status", "C");
        // Once 502 is saved as audited, close succeeds, so the check reads the store each time
        // close is tried.
        SaveServiceHelper.save(new DynamicObject[] {unaudited});
        assertTrue(Host.close(v));
    }

    @Test
    void filterDefaultsFromHeadOrgOrLogLink() {
        ListView v = openList("cal_bd_calrange", "headcalorgid", 101L);
        // The head org passed by the caller becomes the default of filter column 0.
        assertEquals("101", Host.filterColumns(v).get(0).getDefaultValue());

        // The log link's key matches any column that contains it, and replaces the head org.
        v = openList("cal_bd_calrange", "headcalorgid", 101L, "logLinkFilter", "{\"calorg\":\"102\"}");
        assertEquals("102", Host.filterColumns(v).get(0).getDefaultValue());
    }
}
