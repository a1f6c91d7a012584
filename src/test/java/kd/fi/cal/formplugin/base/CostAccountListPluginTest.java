/*
 * Checks the cost account list's add-range operation and filter setup. account() saves accounts
 * that differ in book type, enable flag and owners; the list then runs saveaddentry with several
 * selections. The assertions read the tips, the shown bill, the app cache flags and the buttons'
 * visibility.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.cache.AppCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CostAccountListPluginTest extends BaseFixture {

    @Test
    void addRangeOpensOneEnabledNonGroupAccount() {
        // The accountrange_enable parameter, saved for org 0, turns the range feature on.
        param("accountrange_enable", 0L, "true");
        account(401L, 301L, "1", 101L);
        account(402L, BOOK_B, "1");
        // 401 is enabled with owner 101, 402 uses group book type B, and 403 is disabled: one
        // account for each way of passing or failing.
        account(403L, 301L, "0");
        ListView v = openList("cal_bd_costaccount");
        Host.doOperation(v, "saveaddentry");
        Host.selectRows(v, 401L, 402L);
        Host.doOperation(v, "saveaddentry");
        Host.selectRows(v, 403L);
        Host.doOperation(v, "saveaddentry");
        Host.selectRows(v, 402L);
        Host.doOperation(v, "saveaddentry");
        // Tips in order: nothing selected, two rows selected, the disabled account, then the group
        // account; no form is shown for any of them.
        assertEquals(java.util.List.of("tip: 请选择要执行的数据。", "tip: 请只选择一条数据。", "tip: 启用状态下才可追加分录。",
                "tip: 集团账不支持“追加记账范围”。"), v.getNotifications());
        assertTrue(v.getShownForms().isEmpty());

        Host.selectRows(v, 401L);
        Host.doOperation(v, "saveaddentry");
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(0);
        assertEquals(401L, shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        // Opening the range bill also leaves a "1" under this app cache key.
        assertEquals("1", AppCache.get("cal").get("1saveaddentry", String.class));

        // The audited account opens with adding owners allowed and deleting them not.
        FormView bill = Host.openShown(v);
        // The opened bill allows adding owners (advconbaritemap2), not deleting them
        // (advconbaritemap3), and locks the existing owner row org#0.
        assertEquals(Boolean.TRUE, bill.isEnabled("advconbaritemap2"));
        assertEquals(Boolean.FALSE, bill.isEnabled("advconbaritemap3"));
        assertEquals(Boolean.FALSE, bill.isEnabled("org#0"));
    }

    @Test
    void filterDefaultsFromLogLinkAndRangeButtons() {
        ListView v = openList("cal_bd_costaccount", "logLinkFilter", "{\"calorg\":\"101\"}");
        CommonFilterColumn org = Host.filterColumns(v).get(0);
        assertEquals("calorg.name", org.getFieldName());
        assertEquals("101", org.getDefaultValue());
        // Only the org column takes the log link's value; the second column keeps no default.
        assertNull(Host.filterColumns(v).get(1).getDefaultValue());
        // Without the range parameter the range buttons are hidden; with it, visibility is never
        // set, so isVisible returns null.
        assertFalse(v.isVisible("bar_addentry"));
        assertFalse(v.isVisible("loadfromcalsysbatch"));

        param("accountrange_enable", 0L, "true");
        v = openList("cal_bd_costaccount");
        assertNull(v.isVisible("bar_addentry"));
        Host.doOperation(v, "new");
        // The new operation sets the new-bill flag that BaseFixture clears before each scenario.
        assertEquals("1", AppCache.get("cal").get("1_costaccount_new_bar", String.class));
    }
}
