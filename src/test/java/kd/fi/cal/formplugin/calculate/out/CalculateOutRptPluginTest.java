/*
 * Tests the calculate-out report bill form. The first test keeps the report's rows in a
 * tab-separated file registered in cal_fileinfo. Opening the report must read those rows, show
 * names for stored values and set field visibility without marking the model changed. The second
 * test follows a row link and two toolbar links and checks the show parameters of each form
 * opened, in opening order.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class CalculateOutRptPluginTest extends OutFixture {

    @Test
    void reportShowsNamesAndReadsItsRowsFromTheDataFile() throws Exception {
        Path dir = Files.createTempDirectory("caloutrpt");
        // The header line names the columns. The second data row is a child of entry 2
        // (fparententryid 2) and has an empty bookdate.
        Files.write(dir.resolve("rpt.txt"), ("fid\tfentryid\tfbillnumber\tfparententryid\tfbookdate\n"
                + "1\t2\tB001\t0\t2024-01-05 00:00:00\n1\t3\tB001-1\t2\t\n").getBytes(StandardCharsets.UTF_8));
        // The file record is matched by bizkey K1 and taskkey CAL1, which equal the report's
        // costdomainkey and calnumber. The directory path and the file name are stored separately.
        save("cal_fileinfo", 801L, "bizkey", "K1", "taskkey", "CAL1", "descr", "caloutrpt",
                "filepath", dir.toString() + "/", "filename", "rpt.txt");
        // The report itself saves no entry rows, so any rows the form shows must come from the
        // file.
        SaveServiceHelper.save(new DynamicObject[] {report(900L, "storagetype", "O", "calnumber", "CAL1",
                "costdomainkey", "K1", "datafileid", 0L)});

        FormView v = openReport(900L);
        assertEquals("org101+WH1", v.getModel().getValue("dividebasisvalue"));
        assertEquals("55", v.getModel().getValue("caldimensionvalue"));
        // The calc dimension is "project", so that field shows; matrix is false, so the matrix
        // field stays hidden.
        assertTrue(v.isVisible("project"));
        assertFalse(v.isVisible("matrix"));
        // Filling the form on open must not count as a user change.
        assertFalse(v.getModel().getDataChanged());
        // The child row of the file is dropped: the account is not costed by cost element.
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // The child row is dropped because account 201 has costelementbyacct false in the fixture.
        assertEquals(1, rows.size());
        assertEquals("B001", rows.get(0).getString("billnumber"));
        // The text "2024-01-05 00:00:00" comes back as a Date.
        assertTrue(rows.get(0).get("bookdate") instanceof Date);
    }

    @Test
    void linksOpenTheSourceBillAndTheLoopResult() {
        DynamicObject r = report(900L, "matrix", true, "caltime", new Date());
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        row.set("billnumber", "ADJ1");
        row.set("billtypenum", "cal_costadjust_in");
        row.set("bizbillid", 77L);
        SaveServiceHelper.save(new DynamicObject[] {r});
        // The new sort algorithm, the matrix detail report parameter and a sort loop info row that
        // matches the report's account, material, org and dimension. Together with matrix true,
        // this setup is what the linkloop and linkdtlbtn assertions rely on.
        CalDbParamServiceHelper.setValue("cal_sort_algorithm", "new");
        CalDbParamServiceHelper.setValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT, "true");
        save("cal_sortloop_info", 501L, "period", 401L, "scostaccount", 201L, "tcostaccount", 201L, "smaterial", 301L,
                "tmaterial", 302L, "scalorg", 101L, "tcalorg", 101L, "scaldimension", 602L, "tcaldimension", 602L,
                "scaldimensionvalue", "55", "tcaldimensionvalue", "55", "sortlistid", 9L, "groupno", 1L);

        FormView v = openReport(900L);
        assertTrue(v.isVisible("linkloop"));
        Host.hyperLinkClick(v, "entryentity", "billnumber", 0);
        BillShowParameter bill = (BillShowParameter) v.getShownForms().get(0);
        // Bill type cal_costadjust_in opens the cal_costadjust_subentity form, with bizbillid 77
        // as its pk.
        assertEquals("cal_costadjust_subentity", bill.getFormId());
        assertEquals(77L, bill.getPkId());

        Host.itemClick(v, "tbmain", "linkloop");
        // Shown forms are indexed in the order they opened: 0 the bill, 1 the loop result, 2 the
        // detail report.
        FormShowParameter loop = v.getShownForms().get(1);
        assertEquals("cal_sortloop_result", loop.getFormId());
        // The loop result is filtered by the report's account 201 and its divide basis value
        // "101_701".
        assertEquals(201L, ((Number) loop.getCustomParam("costaccountfilter")).longValue());
        assertEquals("101_701", loop.getCustomParam("dividebasisvaluefilter"));

        assertTrue(v.isVisible("linkdtlbtn"));
        Host.itemClick(v, "tbmain", "linkdtlbtn");
        ReportShowParameter rpt = (ReportShowParameter) v.getShownForms().get(2);
        assertEquals("cal_caloutrpt_dtl_rpt", rpt.getFormId());
        FilterInfo filter = rpt.getQueryParam().getFilter();
        // The detail report is filtered by report id 900 and start period 401, has subtotals off
        // and is flagged as opened by a link.
        assertEquals(900L, ((Number) filter.getFilterItem("rptidfilter").getValue()).longValue());
        assertEquals(401L, ((Number) filter.getFilterItem("startperiodfilter").getValue()).longValue());
        assertEquals(Boolean.FALSE, filter.getFilterItem("showsubsum").getValue());
        assertEquals("TRUE", rpt.getQueryParam().getCustomParam().get("isLink"));
    }
}
