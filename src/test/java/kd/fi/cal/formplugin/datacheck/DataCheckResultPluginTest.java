/*
 * Tests the data check result form on result 1, as the class comment describes it. The tests cover
 * repairing errors, exporting every detail to a workbook laid out by an import template, linking
 * to a list of the faulty objects, grid styles, export selection and the plan F7. The link page
 * parameters set in data() cap how many object ids one linked list gets, and one test lowers the
 * row size to check that cap. Status A marks an error, B a warning, and the repair turns an entry
 * into C.
 */
package kd.fi.cal.formplugin.datacheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * A data check result (cal_datacheck_result 1): entry 0 is an error of check item 11 on cost
 * records 1001 and 1002, entry 1 a warning of check item 12 on record 1003; check item 11 links
 * to the cost record list.
 */
class DataCheckResultPluginTest extends StoreFixture {
    @BeforeEach
    void data() {
        // The check item names and numbers become the export sheet names, as in name-number.
        save("cal_checkitem", 11L, "number", "CI11", "name", "负库存", "plugin", "");
        save("cal_checkitem", 12L, "number", "CI12", "name", "零成本", "plugin", "kd.fi.cal.business.datacheck.item.CustomDataCheck");
        save("bos_entityobject", "cal_costrecord", "number", "cal_costrecord", "name", "成本记录");
        // Only item 11 has a link setting, to cal_costrecord, so a link from item 12 is refused.
        saveWith(obj("cal_checkitem_linksetting", 1L, "checkitem", 11L), "billentity", "fbasedataid", "cal_costrecord");
        DynamicObject result = obj("cal_datacheck_result", 1L, "calorg", "org101", "costaccount", "CA501", "info", "1",
                "info_tag", "[{\"start_time\":2000,\"end_time\":3000,\"costaccount\":[501]},{\"start_time\":1000,\"costaccount\":[502]}]",
                "checkplantype", "cal_task");
        entry(result, 11L, "A", 1001L, 1002L);
        entry(result, 12L, "B", 1003L);
        SaveServiceHelper.save(new DynamicObject[] {result});
        // Page size 5 and row size 10 let both 1001 and 1002 into one linked list. Setting the row
        // size to 1 later cuts the list to one id.
        CalDbParamServiceHelper.setValue(CalDbParamConstant.CHECKITEM_LINK_PAGESIZE, "5");
        CalDbParamServiceHelper.setValue(CalDbParamConstant.CHECKITEM_LINK_PAGE_ROWSIZE, "10");
    }

    private static void entry(DynamicObject result, long checkItem, String status, long... objIds) {
        DynamicObject row = result.getDynamicObjectCollection("entryentity").addNew();
        row.set("checkitem", checkItem);
        row.set("entrystatus", status);
        // seq is the entry count after addNew, so the entries get 1 and 2.
        row.set("seq", result.getDynamicObjectCollection("entryentity").size());
        for (long objId : objIds) {
            DynamicObject detail = row.getDynamicObjectCollection("subentryentity").addNew();
            detail.set("objid", objId);
            detail.set("objtype", "cal_costrecord");
            detail.set("objdesc", "库存为负");
            detail.set("objdes", "记录" + objId);
            detail.set("isrepaired", false);
        }
    }

    private static FormView openResult() {
        return openBill("cal_datacheck_result", 1L);
    }

    /**
     * Reloads from the store, so the assertions see what the form saved rather than its model.
     */
    private static DynamicObject stored(int entry) {
        return Store.load("cal_datacheck_result", 1L).getDynamicObjectCollection("entryentity").get(entry);
    }

    private static boolean repaired(int entry, int detail) {
        return stored(entry).getDynamicObjectCollection("subentryentity").get(detail).getBoolean("isrepaired");
    }

    @Test
    void repairingAnErrorMarksItsObjectsAndTheEntryAndSavesTheResult() {
        FormView v = openResult();
        Host.selectEntryRows(v, "entryentity", 1);
        Host.doOperation(v, "repair_entry");
        // Entry 1 has warning status B, and only error entries may be repaired.
        assertEquals("exception: 只有错误状态的检查项允许修复。", v.getNotifications().get(0));

        Host.selectEntryRows(v, "entryentity", 0);
        Host.selectEntryRows(v, "subentryentity", 1);
        // Only detail 1 is repaired. The entry stays A because detail 0 is still open.
        Host.doOperation(v, "repair_detail");
        assertTrue(repaired(0, 1));
        assertFalse(repaired(0, 0));
        assertEquals("A", stored(0).getString("entrystatus"));
        Host.doOperation(v, "repair_detail");
        // Repairing the same detail a second time is refused.
        assertEquals("exception: 当前异常对象已修复，不允许再次修复。", v.getNotifications().get(1));

        // Repairing the whole entry marks the remaining detail and sets the entry to C; entry 1
        // stays B.
        Host.doOperation(v, "repair_entry");
        assertTrue(repaired(0, 0));
        assertEquals("C", stored(0).getString("entrystatus"));
        assertEquals("B", stored(1).getString("entrystatus"));
    }

    @Test
    void exportAllWritesOneSheetPerCheckItemWithTheTemplatesColumns() throws Exception {
        // The template saved under the id the export is expected to read. Its fields list is the
        // column order of every sheet.
        save("bos_importtemplate", 2148754757991280640L, "name", "检查结果",
                "fields", "calorg,costaccount,checkitem.number,checkitem.name,objtype.number,objdes");
        FormView v = openResult();
        Host.doOperation(v, "export_all_error");
        // Exactly one download; if not, the notifications become the failure message.
        assertEquals(1, v.getDownloads().size(), v.getNotifications().toString());
        assertTrue(v.getDownloads().get(0).contains("预置_检查结果_"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(v.getDownloads().get(0));
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // One sheet per check item.
            assertEquals(2, wb.getNumberOfSheets());
            Sheet errors = wb.getSheet("负库存-CI11");
            // Row 1 holds the template's field keys, and data starts at row 2 with one row per
            // detail.
            assertEquals("checkitem.number", errors.getRow(1).getCell(2).getStringCellValue());
            // Columns follow the template order: org, account, item number, item name, object
            // type, object text.
            assertEquals(List.of("org101", "CA501", "CI11", "负库存", "cal_costrecord", "记录1001"), cells(errors.getRow(2)));
            assertEquals("记录1002", errors.getRow(3).getCell(5).getStringCellValue());
            assertEquals("记录1003", wb.getSheet("零成本-CI12").getRow(2).getCell(5).getStringCellValue());
        }
    }

    private static List<String> cells(org.apache.poi.ss.usermodel.Row row) {
        List<String> values = new java.util.ArrayList<>();
        row.forEach(c -> values.add(c.getStringCellValue()));
        return values;
    }

    @Test
    void resultLinkOpensTheLinkedListOnTheFaultyObjects() {
        FormView v = openResult();
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "resultlink");
        // Opens the cal_costrecord list limited to the object ids of entry 0's details.
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("cal_costrecord", list.getBillFormId());
        assertEquals(new TreeSet<>(List.of(1001L, 1002L)), new TreeSet<>(list.getLinkQueryPkIds()));

        CalDbParamServiceHelper.setValue(CalDbParamConstant.CHECKITEM_LINK_PAGE_ROWSIZE, "1");
        Host.doOperation(v, "resultlink");
        // With row size 1, the second linked list gets a single id.
        assertEquals(1, ((ListShowParameter) v.getShownForms().get(1)).getLinkQueryPkIds().size());

        Host.selectEntryRows(v, "entryentity", 1);
        Host.doOperation(v, "resultlink");
        // Item 12 has no link setting, so a tip is shown and no form opens; the shown forms stay
        // at two.
        assertEquals("tip: 零成本(CI12)未配置检查项联查对象，请设置后再联查。", v.getNotifications().get(0));
        assertEquals(2, v.getShownForms().size());
    }

    @Test
    void theGridHidesLinksWithoutSettingsExportSelectsAllDetailsAndTaskPlansHaveNoDetailView() {
        FormView v = openResult();
        List<CellStyle> styles = ((EntryGrid) v.getControl("entryentity")).getCellStyles();
        // Style 1 is for operationcolumnap2 and has no font size; style 3 sets the font size to 0.
        assertEquals("operationcolumnap2", styles.get(1).getFieldKey());
        assertEquals(null, styles.get(1).getFontSize());
        assertEquals(Integer.valueOf(0), styles.get(3).getFontSize());

        Host.selectEntryRows(v, "entryentity", 0);
        Host.selectEntryRows(v, "subentryentity", 1);
        Host.doOperation(v, "exportentryall");
        // Export selects every detail row, 0 and 1, although only row 1 was chosen.
        assertArrayEquals(new int[] {0, 1}, ((EntryGrid) v.getControl("subentryentity")).getSelectRows());

        // The checkplan F7 of a task plan offers no detail view.
        assertFalse(Host.f7ViewDetail(v, "checkplan"));
    }
}
