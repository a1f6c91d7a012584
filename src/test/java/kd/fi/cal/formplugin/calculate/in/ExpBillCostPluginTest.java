/*
 * Drives the abnormal cost form cal_in_expbillcost through the host. The tests query the zero-cost
 * records, save filter schemes, open a row's record and the task log, review typed costs back into
 * the records, export and import Excel, and fill costs from a price list or the moving average.
 * Most tests call query(), which saves the records of records() and then runs query(FormView).
 * That overload sets the org, account and filters, runs the ok operation and then drives its
 * progress bar, so it can also query again on a form that is already open.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class ExpBillCostPluginTest extends InFixture {
    /** Records and entries get ids as large as the platform's: the review task reads them as longs. */
    private static final long BIG = 1100000000000L;
    /** The export template of a cost account without cost elements. */
    private static final long TEMPLATE = 1889955247472892928L;

    /** Two submitted records of material 301 in January with an abnormal (zero) cost. */
    private void records() {
        DynamicObject material = Store.load("bd_material", 301L);
        DynamicObject[] schemeAndInvType = policySchemeAndInvType();
        DynamicObject scheme = schemeAndInvType[0];
        DynamicObject invType = schemeAndInvType[1];
        save("im_otherinbill", 71L, "billno", "IN71", "billstatus", "C");
        // Record ids are BIG + 501 and BIG + 502, and their entries BIG + 5010 and BIG + 5020. The
        // tests look the rows up by these sums.
        for (long id = 501; id <= 502; id++) {
            // Every cost field is zero, which makes both records abnormal. Status B is the value
            // the query's billstatus filter asks for.
            DynamicObject record = obj("cal_costrecord", BIG + id, "billno", "CR" + id, "billstatus", "B", "costaccount", ACCOUNT,
                    "calorg", 101L, "period", 701L, "bookdate", date(1, 5), "calbilltype", "IN", "bizentityobject", "im_otherinbill",
                    "isinitbill", false, "isvoucher", false, "issplitcreate", false, "ischargeoff", false, "ischargeoffed", false,
                    "invscheme", scheme, "billtype", 61L, "bizbillid", 71L);
            set(record.getDynamicObjectCollection("entry").addNew(), "id", BIG + id * 10, "bizbillentryid", BIG + id * 100, "material", material,
                    "baseqty", new BigDecimal(id == 501 ? "10" : "30"), "actualcost", BigDecimal.ZERO, "materialcost", BigDecimal.ZERO,
                    "fee", BigDecimal.ZERO, "processcost", BigDecimal.ZERO, "manufacturecost", BigDecimal.ZERO, "resource", BigDecimal.ZERO,
                    "accounttype", "C", "unitactualcost", BigDecimal.ZERO, "invtype", invType, "ispresent", false, "entrystatus", "B");
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    private FormView query() {
        records();
        return query(Host.open("cal_in_expbillcost"));
    }

    private FormView query(FormView v) {
        CalDbParamServiceHelper.setValue(CalDbParamConstant.DYNFORM_QUERY_MAXSIZE, "100000");
        Host.setValue(v, "calorg", 101L);
        Host.setValue(v, "costaccount", ACCOUNT);
        Host.setValue(v, "batchqty", 100);
        Host.setValue(v, "biztypefilter", "IN");
        Host.setValue(v, "billstatus", "B");
        // The grid is read only after Host.progress has driven progressbarap, which follows the ok
        // operation.
        Host.doOperation(v, "ok");
        Host.progress(v, "progressbarap");
        return v;
    }

    @Test
    void queriesTheAbnormalCostRecords() {
        FormView v = query();
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Row 0 is record 501, whose quantity is 10.
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(0).getBigDecimal("baseqty")));
    }

    @Test
    void aSavedSchemeKeepsItsFilterConditionForTheNextQuery() {
        records();
        FormView v = Host.open("cal_in_expbillcost");
        SimpleFilterRow billNo = new SimpleFilterRow();
        billNo.setFieldName("billno");
        billNo.setCompareType("=");
        billNo.setValue(List.of("CR502"));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(List.of(billNo));
        ((FilterGrid) v.getControl("commonfs")).SetValue(condition);
        // The saved scheme keeps the condition billno = CR502. The form opened next picks it up,
        // so the query finds only record 502 with its quantity of 30.
        Host.doOperation(v, "savescheme");

        FormView again = query(Host.open("cal_in_expbillcost"));
        assertEquals(1, again.getModel().getEntryEntity("entryentity").size());
        assertEquals(0, new BigDecimal("30").compareTo(again.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("baseqty")));

        // A new scheme starts with no condition.
        Host.doOperation(again, "addscheme");
        assertEquals(List.of(), ((FilterGrid) again.getControl("commonfs")).getFilterGridState().getFilterCondition().getFilterRow());
    }

    @Test
    void opensTheRecordOfARowAndTheTaskLog() {
        FormView v = query();
        // Row 1 is record 502, so the bill that is shown carries pk BIG + 502 as text.
        Host.hyperLinkClick(v, "entryentity", "billno", 1);
        BillShowParameter record = (BillShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("cal_costrecord_subentity", record.getFormId());
        assertEquals(String.valueOf(BIG + 502), record.getPkId());

        Host.doOperation(v, "viewlog");
        // No task has logged any progress, so viewlog only sends a notification.
        assertEquals("message: 暂无进度", v.getNotifications().get(v.getNotifications().size() - 1));
    }

    @Test
    void updatesTheRecordsWithTheReviewedCosts() {
        // The second record is of another material: the review runs over both.
        records();
        DynamicObject second = Store.load("cal_costrecord", BIG + 502);
        // Material 302 is saved inline and put on the entry of record 502, so the two rows differ
        // in material.
        second.getDynamicObjectCollection("entry").get(0).set("material", save("bd_material", 302L, "number", "M302", "name", "M302"));
        SaveServiceHelper.save(new DynamicObject[] {second});
        FormView v = query(Host.open("cal_in_expbillcost"));
        // Costs typed in the grid give the rows' unit costs; the selected row is reviewed first.
        Host.setValue(v, "actualcost", new BigDecimal("120"), 0);
        Host.setValue(v, "actualcost", new BigDecimal("90"), 1);
        assertEquals(0, new BigDecimal("12").compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("unitactualcost")));
        Host.selectEntryRows(v, "entryentity", 1);
        // expreview reviews only the selected row 1. Entry BIG + 5020 takes 90, and BIG + 5010
        // stays at zero until expreviewall runs.
        Host.doOperation(v, "expreview");
        assertEquals(0, BigDecimal.ZERO.compareTo(costs().get(BIG + 5010)));
        assertEquals(0, new BigDecimal("90").compareTo(costs().get(BIG + 5020)));
        Host.doOperation(v, "expreviewall");
        assertEquals(0, new BigDecimal("120").compareTo(costs().get(BIG + 5010)));
        // The business log lists the two audits of the rows' bill (one per review) and no other log.
        save("cal_businesslog", 9L, "bizbillid", 72L, "actionname", "AUDIT", "success", "0");
        Host.click(v, "btnjump");
        ListShowParameter log = (ListShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("cal_businesslog", log.getBillFormId());
        assertEquals(2, log.getLinkQueryPkIds().size());
        assertFalse(log.getLinkQueryPkIds().contains(9L));

        // Querying again, the reviewed rows no longer show an abnormal cost.
        query(v);
        // After the two reviews both records hold non-zero costs, so the same filters return no
        // rows.
        assertEquals(0, v.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void exportsTheGridToAnExcelFile() throws Exception {
        FormView v = query();
        // The template's field list sets the column order: material 0, baseqty 1, actualcost 2,
        // billno 3. The asserts read the data from sheet row 4 on.
        save("bos_importtemplate", TEMPLATE, "name", "abnormal", "fields", "material,baseqty,actualcost,billno");
        Host.click(v, "btnexportexcel");

        Sheet sheet = exported(v);
        assertEquals("M301", sheet.getRow(4).getCell(0).getStringCellValue());
        assertEquals("CR501", sheet.getRow(4).getCell(3).getStringCellValue());
        assertEquals(10.0, sheet.getRow(4).getCell(1).getNumericCellValue());
        assertEquals(30.0, sheet.getRow(5).getCell(1).getNumericCellValue());
    }

    @Test
    void opensOnTheUsersOrgItsMainAccountAndCurrentPeriod() {
        records();
        FormView v = openInOrg101("cal_in_expbillcost");

        // The user's org 101 brings its main account ACCOUNT and its current period 701, which is
        // period 1 of 2026.
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("calorg")).getLong("id"));
        assertEquals(ACCOUNT, ((DynamicObject) v.getModel().getValue("costaccount")).getLong("id"));
        assertEquals(2026, v.getModel().getValue("year"));
        assertEquals(1, v.getModel().getValue("periodnum"));
    }

    @Test
    void importsTheCostsOfAnExcelFile() throws Exception {
        // The first record has no quantity: its row is shown, and the import still finds the second record's row.
        records();
        DynamicObject first = Store.load("cal_costrecord", BIG + 501);
        // With a zero quantity the first record's row is still shown at index 0, so the imported
        // row must be found at index 1.
        first.getDynamicObjectCollection("entry").get(0).set("baseqty", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {first});
        FormView v = query(Host.open("cal_in_expbillcost"));
        // The sheet layout the import reads is: the entity key, the captions, the field keys, a
        // blank row, then data rows keyed by entry id. 90 over quantity 30 gives unit cost 3.
        upload(v, new String[][] {{"cal_costprocessinfo"}, {"分录", "数量", "实际成本"}, {"entry_id", "baseqty", "actualcost"},
            {"", "", ""}, {String.valueOf(BIG + 5020), "30", "90"}});

        DynamicObject row = v.getModel().getEntryEntity("entryentity").get(1);
        assertEquals(0, new BigDecimal("90").compareTo(row.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("unitactualcost")));
        assertEquals(0, BigDecimal.ZERO.compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("actualcost")));
    }

    @Test
    void fillsTheCostsFromAPriceList() {
        FormView v = query();
        // At a price of 4 per unit, 10 × 4 = 40 and 30 × 4 = 120.
        importPriceList(v, "P02", "B", "cal_in_expbillcost", "4", Map.of("costprice", "P02"));

        assertEquals(0, new BigDecimal("40").compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("120").compareTo(v.getModel().getEntryEntity("entryentity").get(1).getBigDecimal("actualcost")));
    }

    @Test
    void withoutAPriceListEachRowTakesItsMaterialsMovingAverage() {
        FormView v = query();
        // The balance of 20 over 8 units gives a moving average of 2.5, so 10 × 2.5 = 25 and 30 ×
        // 2.5 = 75.
        save("cal_bal", 61L, "costaccount", ACCOUNT, "material", 301L, "baseqty", new BigDecimal("8"), "actualcost", new BigDecimal("20"));
        importData(v, Map.of());

        assertEquals(0, new BigDecimal("25").compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("75").compareTo(v.getModel().getEntryEntity("entryentity").get(1).getBigDecimal("actualcost")));
    }

    @Test
    void theF7ListsOfferWhatTheOrgAccountAndChosenFiltersAllow() {
        records();
        // A second enabled account of org 101 is saved, yet the cost account F7 lists only
        // ACCOUNT.
        save("cal_bd_costaccount", 402L, "number", "CA402", "calorg", 101L, "enable", "1");
        FormView v = Host.open("cal_in_expbillcost");
        Host.setValue(v, "calorg", 101L);
        assertEquals(List.of(ACCOUNT), Host.listRows(Host.f7(v, "costaccount", 0)));
        Host.setValue(v, "costaccount", ACCOUNT);
        offersTheOwnersStorageOrgsWarehousesAndMatchedBillTypes(v);
    }
}
