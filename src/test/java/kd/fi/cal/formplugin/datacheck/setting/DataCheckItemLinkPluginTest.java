/*
 * Tests that deleting rows on the check item link form is refused whenever a chosen row is
 * standard: the row count stays and a notice is shown. Deleting only the non-standard row removes
 * it and leaves the standard one.
 */
package kd.fi.cal.formplugin.datacheck.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

/** The check item link settings: a standard row cannot be deleted, another one can. */
class DataCheckItemLinkPluginTest extends StoreFixture {
    @Test
    void aStandardLinkRowIsNotDeleted() {
        FormView v = Host.open("cal_checkitemlink");
        Host.addRow(v, "entryentity");
        Host.addRow(v, "entryentity");
        // Row 0 is user-made and row 1 is standard.
        v.getModel().setValue("isstandard", false, 0);
        v.getModel().setValue("isstandard", true, 1);

        // Deleting the standard row on its own is refused, so the count stays 2.
        Host.deleteRows(v, "entryentity", 1);
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("exception: 不允许删除“允许修改”字段为“否”或者系统预设的检查项。", v.getNotifications().get(0));
        // A standard row among the chosen ones refuses the whole delete, even when it is not the first.
        Host.deleteRows(v, "entryentity", 0, 1);
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));

        // Row 0 is removed alone, and the standard row moves to index 0.
        Host.deleteRows(v, "entryentity", 0);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertTrue(v.getModel().getEntryEntity("entryentity").get(0).getBoolean("isstandard"));
    }
}
