/*
 * Tests the batch sync form, which re-derives cost accounting data for one org over a date range
 * chosen on the form. Every test opens the form through open(), which sets org 101 and a one-day
 * range on DAY. Each test then clicks one button: sync cost records, repair precision, sync
 * write-offs, fix write-off periods, or re-estimate AP bills. Results are read back from the
 * stored entities (cal_costrecord, cal_reestimatelog, cal_businesslog). The setup saves one
 * enabled rule that brings im_purinbill into cost accounting. That rule both drives the sync and
 * restricts the object F7.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.formplugin.StoreFixture;

/** Org 101; purchase inbound bills are brought to cost accounting by an enabled rule on material. */
class CalBatchSyncFormPluginTest extends StoreFixture {
    /**
     * Used as the business date of the sample bills and as both ends of the form's date range.
     */
    private static final Date DAY = new Date(1767225600000L);

    @BeforeEach
    void rule() {
        // The org's number is set so the business log description can be checked against it.
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("bos_entityobject", "im_purinbill", "number", "im_purinbill", "name", "采购入库单");
        // Enable "1" and a material-to-material field map make im_purinbill the only synced source
        // bill.
        saveWith(obj("cal_calbillrule", 1L, "sourcebill", "im_purinbill", "enable", "1"), "fieldmap", "calfield", "material",
                "sourcefield", "material");
    }

    /**
     * Saves a purchase inbound bill numbered "PI" plus the id, dated DAY, with one row of material
     * 901. The status argument decides whether it is audited ("C").
     */
    private static DynamicObject inbound(long id, String status) {
        return saveWith(obj("im_purinbill", id, "billno", "PI" + id, "billstatus", status, "org", 101L, "biztime", DAY),
                "billentry", "material", 901L);
    }

    /**
     * Start and end are both DAY, so only records dated DAY fall in range. Without a range, OK is
     * refused (see objectF7AndButtonVisibility).
     */
    private static FormView open() {
        FormView v = Host.open("cal_batchsync");
        Host.setValue(v, "org", 101L);
        Host.setValue(v, "daterange_startdate", DAY);
        Host.setValue(v, "daterange_enddate", DAY);
        return v;
    }

    /** The source bill (bizbillid) of each row of the entity: cost records, re-estimate logs. */
    private static Set<Long> billIds(String entity) {
        // A set, so several rows for one bill count once and the assertions ignore order.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "bizbillid", null)) {
            ids.add(r.getLong("bizbillid"));
        }
        return ids;
    }

    /** Audited bills without a cost record get one; cost records of vanished bills go; the run is logged. */
    @Test
    void resyncsCostRecordsWithSourceBills() {
        // Bill 801 is audited with no cost record, 802 is audited and already has record 902, and
        // 803 is unaudited. Record 903 points at bill 899, which does not exist.
        inbound(801L, "C");
        inbound(802L, "C");
        inbound(803L, "A");
        save("cal_costrecord", 902L, "bizentityobject", "im_purinbill", "bizbillid", 802L, "billstatus", "C",
                "storageorgunit", 101L, "bookdate", DAY);
        save("cal_costrecord", 903L, "bizentityobject", "im_purinbill", "bizbillid", 899L, "billstatus", "C",
                "storageorgunit", 101L, "bookdate", DAY);
        FormView v = open();
        Host.click(v, "btnok");

        // 801 gains a record, 802 keeps its own, 803 stays out, and 903 is deleted along with its
        // missing bill.
        assertEquals(Set.of(801L, 802L), billIds("cal_costrecord"));
        // A finished run returns the button key and closes the form.
        assertEquals("btnok", v.getReturnData());
        assertTrue(v.isClosed());
        DynamicObject log = QueryServiceHelper.queryOne("cal_businesslog", "opname,org,opdescription",
                new QFilter("org", "=", 101L).toArray());
        assertEquals("批量同步", log.getString("opname"));
        assertEquals(101L, log.getLong("org"));
        assertTrue(log.getString("opdescription").contains("org101"));
    }

    /** With the token repairPrecision among the bill numbers, the named bills' amounts are rounded to two places. */
    @Test
    void repairsThePrecisionOfTheNamedBills() {
        saveWith(obj("cal_costrecord_subentity", 905L, "billno", "CR5", "billstatus", "C", "calorg", 101L, "bookdate", DAY),
                "entry", "actualcost", new java.math.BigDecimal("1.23456"));
        FormView v = open();
        // The first word switches OK to precision repair, and the remaining words name the bills.
        Host.setValue(v, "billnos", "repairPrecision CR5");
        Host.click(v, "btnok");
        // 1.23456 becomes 1.23. BigDecimal.equals checks scale too, so the stored value must have
        // exactly two decimals.
        assertEquals(new java.math.BigDecimal("1.23"), load("cal_costrecord_subentity", 905L)
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("actualcost"));
    }

    /** Write-off records without cost records are handed over; written-off ones get their cost records charged off. */
    @Test
    void syncsWriteOffRecords() {
        // Write-off 1001 has no cost record yet. Write-off 1002 is already referenced by record
        // 904, and its row is marked written off.
        verify(1001L, 801L);
        verify(1002L, 802L);
        saveWith(obj("cal_costrecord", 904L, "issplitcreate", true, "calorg", 101L, "bizdate", DAY),
                "entry", "writeoffid", 1002L);
        FormView v = open();
        Host.click(v, "btnwriteoff");

        QFilter wf = new QFilter("entry.writeoffid", "=", 1001L);
        // A split-created cost record now exists for write-off 1001.
        assertTrue(QueryServiceHelper.queryOne("cal_costrecord", "issplitcreate", wf.toArray()).getBoolean("issplitcreate"));
        // The existing record of write-off 1002 is charged off.
        assertTrue(load("cal_costrecord", 904L).getBoolean("ischargeoffed"));
        assertEquals("核销记录同步", QueryServiceHelper.queryOne("cal_businesslog", "opname", null).getString("opname"));
    }

    private static void verify(long id, long billId) {
        saveWith(obj("ap_verifyrecord", id, "billno", "V" + id, "org", 101L, "billdate", DAY,
                "billid", billId, "billtype", "im_purinbill"), "entry", "e_iswrittenoff", false, "e_hadwrittenoff", true);
    }

    /** A write-off date outside its write-off period moves the record to the period that holds it (raw SQL, seen on the record). */
    @Test
    void fixesWriteOffPeriods() {
        // Cost account 11 uses policy 501, whose period type 601 holds both periods below.
        save("cal_bd_calpolicy", 501L, "periodtype", 601L);
        save("cal_bd_costaccount", 11L, "calpolicy", 501L);
        // Period 701 ends the day before DAY, and period 702 runs from DAY for 20 days.
        save("bd_period", 701L, "periodtype", 601L, "begindate", new Date(DAY.getTime() - 40L * 86400000), "enddate", new Date(DAY.getTime() - 86400000));
        save("bd_period", 702L, "periodtype", 601L, "begindate", DAY, "enddate", new Date(DAY.getTime() + 20L * 86400000));
        // Record 905 has a write-off date of DAY but is filed in 701, which does not contain DAY.
        // Record 906 is already in 702.
        save("cal_costrecord", 905L, "bizdate", DAY, "writeoffdate", DAY, "writeoffperiod", 701L, "costaccount", 11L);
        save("cal_costrecord", 906L, "bizdate", DAY, "writeoffdate", DAY, "writeoffperiod", 702L, "costaccount", 11L);
        FormView v = open();
        Host.click(v, "btnwritedate");

        // Both end in 702: 905 is moved and 906 is left as it was.
        assertEquals(702L, periodOf(905L));
        assertEquals(702L, periodOf(906L));
    }

    private static long periodOf(long id) {
        return load("cal_costrecord", id).getLong("writeoffperiod");
    }

    /** The revaluated AP bills, and with bill numbers the chain from the inbound bill, are re-estimated. */
    @Test
    void reEstimatesApBills() {
        // This parameter makes the re-estimate button visible, unlike in
        // objectF7AndButtonVisibility.
        param(CalDbParamConstant.ESTIMATEADJUST_MODEL, "true");
        inbound(801L, "C");
        // AP1 is revaluated and AP2 is not. Bills 3 to 6 form a chain from inbound bill 801: 3
        // comes from 801, 4 from 3, and 5 and 6 from 4, with only 5 flagged as write-off business.
        save("ap_busbill", 1L, "billno", "AP1", "isrevaluation", true, "billstatus", "C", "org", 101L, "bookdate", DAY);
        save("ap_busbill", 2L, "billno", "AP2", "isrevaluation", false, "billstatus", "C", "org", 101L, "bookdate", DAY);
        apFrom(3L, 801L, false);
        apFrom(4L, 3L, false);
        apFrom(5L, 4L, true);
        apFrom(6L, 4L, false);
        FormView v = open();
        assertEquals(Boolean.TRUE, v.isVisible("btn_estimateadjust"));
        Host.click(v, "btn_estimateadjust");
        // Without bill numbers only AP1 is re-estimated.
        assertEquals(Set.of(1L), billIds("cal_reestimatelog"));

        FormView byNumber = open();
        // Naming the inbound bill pulls in its downstream chain.
        Host.setValue(byNumber, "billnos", "PI801");
        Host.click(byNumber, "btn_estimateadjust");
        // AP1's log from the first run remains, and the chain adds 3, 4 and 5 but not 6.
        assertEquals(Set.of(1L, 3L, 4L, 5L), billIds("cal_reestimatelog"));
        assertTrue(byNumber.isClosed());
    }

    /**
     * Saves a revaluated, audited AP bill whose one row points at the source bill id, so chains
     * are built by id.
     */
    private static void apFrom(long id, long srcBillId, boolean writeOffBusiness) {
        saveWith(obj("ap_busbill", id, "billno", "AP" + id, "isrevaluation", true, "billstatus", "C", "org", 101L,
                "writeoffbusiness", writeOffBusiness), "entry", "e_srcbillid", srcBillId);
    }

    /** The object F7 offers the enabled rules' source bills; the re-estimate button needs its parameter. */
    @Test
    void objectF7AndButtonVisibility() {
        // Opened without open(), so the re-estimate parameter is unset and no date range is set.
        FormView v = Host.open("cal_batchsync");
        assertEquals(Boolean.FALSE, v.isVisible("btn_estimateadjust"));
        String filter = Host.f7(v, "bizentityobjects", 0).getListFilterParameter().getFilter().toString();
        // The F7 offers only the source bills of enabled rules, here im_purinbill.
        assertEquals("(number in ('im_purinbill'))", filter);
        Host.click(v, "btnok");
        // OK without a date range is refused, and the form returns nothing.
        assertEquals("error: 请选择日期范围。", v.getNotifications().get(0));
        assertNull(v.getReturnData());
    }
}
