/*
 * Exercises the cost record list, which opens either as a common list or as one of several voucher
 * pages chosen by the pagetype parameter. Tests seed cost records through the fixture's record
 * helper and open the list. They then compare the ids the list filters select, the caption and
 * visible buttons, the forms that toolbar clicks and hyperlinks show, and the records that list
 * operations write. Page filters depend on settings made before the list opens: purchaseEntities
 * and dischargeType must run before openList.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CostRecordListPluginTest extends BillFixture {

    @Test
    void purchaseVoucherPageShowsItsOwnRecordsCaptionAndButtons() {
        purchaseEntities("im_purinbill");
        dischargeType("A");
        // Only record 1 fits page A: record 2 is a sales entity, record 3 an initial bill and
        // record 4 has bill status A.
        record(1L, "bizentityobject", "im_purinbill", "dischargetype", "A", "issplitcreate", false, "isinitbill", false);
        record(2L, "bizentityobject", "im_saloutbill", "dischargetype", "A", "issplitcreate", false, "isinitbill", false);
        record(3L, "bizentityobject", "im_purinbill", "dischargetype", "A", "issplitcreate", false, "isinitbill", true);
        record(4L, "bizentityobject", "im_purinbill", "dischargetype", "A", "issplitcreate", false, "isinitbill", false,
                "billstatus", "A");

        ListView v = openList("cal_costrecord_subentity", "pagetype", "A");
        assertEquals("采购正式凭证处理", v.getFormShowParameter().getCaption());
        // Voucher pages hide the temporary-voucher and repair buttons.
        assertEquals(Boolean.FALSE, v.isVisible("tbl_tempvoucher"));
        assertEquals(Boolean.FALSE, v.isVisible("btn_repaircreate"));
        assertEquals(List.of(1L), ids("cal_costrecord", Host.listFilters(v)));
        List<IListColumn> columns = Host.listColumns(v, "billno", "ownertype");
        // getVisible returns an int: billno is shown (1) and ownertype hidden (0).
        assertEquals(1, columns.get(0).getVisible());
        assertEquals(0, columns.get(1).getVisible());

        // The common page keeps every record and its own caption.
        ListView common = openList("cal_costrecord_subentity");
        // The common page sets no caption, and its filters select all four records.
        assertNull(common.getFormShowParameter().getCaption());
        assertEquals(List.of(1L, 2L, 3L, 4L), ids("cal_costrecord", Host.listFilters(common)));
    }

    @Test
    void eachPageTypeOpensWithItsOwnHelper() {
        purchaseEntities("im_purinbill");
        dischargeType("C");
        record(1L, "bizentityobject", "im_saloutbill", "writeoffstatus", "A", "writeofftype", "B", "issplitcreate", false);
        record(2L, "bizentityobject", "im_purinbill", "dischargetype", "C", "writeofftype", "A", "writeoffdate", date(2026, 5, 9));
        record(3L, "bizentityobject", "im_otherinbill");
        // Records 4 and 5 differ only in fee: 3 on record 4, zero on record 5.
        for (long id = 4; id <= 5; id++) {
            DynamicObject fee = obj("cal_costrecord", id, "costaccount", 401L, "calorg", 101L, "billstatus", "C",
                    "bizentityobject", "im_purinbill", "dischargetype", "C", "issplitcreate", false);
            fee.getDynamicObjectCollection("entry").addNew().set("fee", new BigDecimal(id == 4 ? "3" : "0"));
            Store.save(fee);
        }
        // Each row holds the page type, its caption and the expected ids joined by commas. Page F
        // takes record 4, which has a fee, and not record 5, whose fee is zero. Page C matches
        // nothing.
        String[][] pages = {{"A", "采购正式凭证处理", "2"}, {"C", "采购冲回凭证处理", ""}, {"D", "销售发出凭证处理", "1"},
                {"E", "销售成本结转凭证处理", "1"}, {"F", "费用凭证处理", "4"}, {"G", "其他正式凭证处理", "3"}};
        for (String[] page : pages) {
            ListView v = openList("cal_costrecord_subentity", "pagetype", page[0]);
            assertEquals(page[1], v.getFormShowParameter().getCaption());
            List<Long> rows = ids("cal_costrecord", Host.listFilters(v));
            // Ids are joined in filter order, e.g. [4] gives "4" and no rows give "". The page
            // type serves as the failure message.
            assertEquals(page[2], rows.stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse(""), page[0]);
        }
    }

    @Test
    void purchaseEstimatePageTakesRecordsOfTheBookDateInTheCurrentPeriod() {
        purchaseEntities("im_purinbill");
        dischargeType("B");
        // Record 1 differs from record 3 only in write-off status and from record 2 only in
        // write-off period (501 against 500). With book dates from May 1 onward, only record 1
        // stays on page B.
        record(1L, "bizentityobject", "im_purinbill", "dischargetype", "B", "writeoffstatus", "B", "isinitbill", false,
                "bookdate", date(2026, 5, 10), "writeoffperiod", 501L);
        record(2L, "bizentityobject", "im_purinbill", "dischargetype", "B", "writeoffstatus", "B", "isinitbill", false,
                "bookdate", date(2026, 5, 12), "writeoffperiod", 500L);
        record(3L, "bizentityobject", "im_purinbill", "dischargetype", "B", "writeoffstatus", "A", "isinitbill", false,
                "bookdate", date(2026, 5, 10), "writeoffperiod", 501L);

        ListView v = openList("cal_costrecord_subentity", "pagetype", "B");
        assertEquals("采购暂估凭证处理", v.getFormShowParameter().getCaption());
        assertEquals(List.of(1L), ids("cal_costrecord", Host.listFilters(v, new QFilter("bookdate", ">=", date(2026, 5, 1)))));

        // Cleared at the next period's start: a record on the period's last day is in the period.
        dischargeType("C");
        // Record 4 falls on May 31 and record 5 on June 1. With discharge type now C, the list
        // keeps record 4 and drops record 5.
        for (long id = 4; id <= 5; id++) {
            record(id, "bizentityobject", "im_purinbill", "dischargetype", "C", "writeoffstatus", "B", "issplit", false,
                    "issplitcreate", false, "bookdate", id == 4 ? date(2026, 5, 31) : date(2026, 6, 1));
        }
        ListView c = openList("cal_costrecord_subentity", "pagetype", "B");
        assertEquals(List.of(4L), ids("cal_costrecord", Host.listFilters(c)));
    }

    @Test
    void linkedDocumentsOpenFromTheSelectedRecords() {
        // Bill type 801 maps to form im_purinbill, which decides the form that tbl_viewbizbill
        // opens for records 1 and 2.
        save("bos_billtype", 801L, "billformid", "im_purinbill");
        record(1L, "bizbillid", 9001L, "billnumber", "PI-1", "billtype", 801L);
        record(2L, "bizbillid", 9002L, "billnumber", "PI-2", "billtype", 801L);
        // Estimate record 61 reaches cost record 2 through its cost detail's parent, so it is
        // listed for record 2.
        save("cal_costestimaterecord", 61L, "costdetail", obj("cal_costrecord_detail", 1L, "parent", obj("cal_costrecord", 2L)));
        ListView v = openList("cal_costrecord_subentity");

        Host.selectRows(v, 1L);
        Host.itemClick(v, "tbl_viewbizbill");
        BillShowParameter bill = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("im_purinbill", bill.getFormId());
        assertEquals(9001L, bill.getPkId());
        // The opened bill uses the business bill id as its pk and the bill number as its caption.
        assertEquals("PI-1", bill.getCaption());

        Host.selectRows(v, 1L, 2L);
        Host.itemClick(v, "tbl_querycostestimaterecord");
        // With two rows selected nothing new is shown, and a notice asks for a single cost record.
        assertEquals(1, v.getShownForms().size());
        assertTrue(v.getNotifications().get(0).contains("请只选择一条成本记录"));
        Host.selectRows(v, 2L);
        Host.itemClick(v, "tbl_querycostestimaterecord");
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("cal_costestimaterecord", list.getBillFormId());
        assertEquals(List.of(61L), Host.listRows(list));
    }

    @Test
    void writeOffRecordsAndAdjustmentsOpenForTheSelectedRecord() {
        // Split record 5's entry names record 1 as ancestor and carries write-off 3001, so the
        // in-write-off query from record 1 finds 3001.
        record(1L, "calbilltype", "IN", "issplitcreate", false);
        DynamicObject child = obj("cal_costrecord", 5L, "costaccount", 401L, "calorg", 101L, "calbilltype", "IN",
                "issplitcreate", true);
        child.getDynamicObjectCollection("entry").addNew().set("ancestorbillid", 1L);
        child.getDynamicObjectCollection("entry").get(0).set("writeoffid", 3001L);
        Store.save(child);
        for (long bill : new long[] {83L, 84L}) {
            DynamicObject adjust = obj("cal_costadjust_subentity", bill, "costaccount", 401L, "calorg", 101L);
            // Adjustment bills 83 and 84 each have a row with invbillid 1, so both are listed for
            // record 1.
            adjust.getDynamicObjectCollection("entryentity").addNew().set("invbillid", 1L);
            Store.save(adjust);
        }
        ListView v = openList("cal_costrecord_subentity");
        Host.selectRows(v, 1L);
        Host.itemClick(v, "tbl_queryinwriteoffrecord");
        ListShowParameter writeOffs = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("ap_verifyrecord", writeOffs.getBillFormId());
        assertEquals(List.of(3001L), writeOffs.getLinkQueryPkIds());

        Host.itemClick(v, "tbl_querycostadjust");
        ListShowParameter adjustments = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("cal_costadjust_subentity", adjustments.getBillFormId());
        assertEquals(List.of(83L, 84L), Host.listRows(adjustments));
        // The selected record's calorg is kept in the page cache under adj_calorg as the text
        // "101".
        assertEquals("101", v.getPageCache().get("adj_calorg"));

        // A charge-off record and the record it charges off lead to each other.
        record(6L, "bizbillid", 9001L, "issplitcreate", false, "ischargeoffed", true);
        // Record 7's entry srcbillid 9001 equals record 6's bizbillid, which links the two records
        // both ways.
        DynamicObject chargeOff = obj("cal_costrecord", 7L, "costaccount", 401L, "calorg", 101L, "issplitcreate", false,
                "ischargeoff", true);
        chargeOff.getDynamicObjectCollection("entry").addNew().set("srcbillid", 9001L);
        Store.save(chargeOff);
        Host.selectRows(v, 6L);
        Host.itemClick(v, "tbl_querychargeoffbill");
        assertEquals(List.of(7L), ((ListShowParameter) v.getShownForms().get(2)).getLinkQueryPkIds());
        Host.selectRows(v, 7L);
        Host.itemClick(v, "tbl_querychargeoffedbill");
        assertEquals(List.of(6L), ((ListShowParameter) v.getShownForms().get(3)).getLinkQueryPkIds());
    }

    @Test
    void voucherIsRefusedWhileARecordOfTheGroupIsLeftOut() {
        // Both records share business bill 9001 and form one group. Selecting only record 1 is
        // refused, and the notice names PI-1B, the record left out.
        record(1L, "bizbillid", 9001L, "calbillid", 11L, "billno", "PI-1", "bizentityobject", "im_purinbill", "issplitcreate", false);
        record(2L, "bizbillid", 9001L, "calbillid", 12L, "billno", "PI-1B", "bizentityobject", "im_purinbill", "issplitcreate", false);
        ListView v = openList("cal_costrecord_subentity");
        Host.selectRows(v, 1L);
        // A refused operation returns null instead of a failed result.
        assertNull(Host.doOperation(v, "generatevoucher"));
        assertTrue(v.getNotifications().get(0).contains("PI-1B"), v.getNotifications().toString());
        Host.selectRows(v, 1L, 2L);
        assertTrue(Host.doOperation(v, "generatevoucher").isSuccess());

        // With the linkage on, an org that books estimates as payables makes its vouchers elsewhere.
        save("sbs_intersystemcallconf", 1L, "number", "cal_ap", "enable", true);
        save("bd_scmbizfin_param", 1L, "org", 101L, "estimatebookmode", "B");
        assertNull(Host.doOperation(v, "generatevoucher"));
        assertTrue(v.getNotifications().get(1).contains("暂估应付界面"), v.getNotifications().toString());
    }

    @Test
    void fixVoucherWritesTrackedVouchersBackAndClearsUntrackedOnes() {
        // Record 1 has no voucher id but a tracker row pointing to voucher 700. Record 2 claims
        // voucher 701 and has no tracker row.
        record(1L, "fivoucherid", 0L);
        record(2L, "fivoucherid", 701L, "isvoucher", true);
        save("ai_daptracker", 1L, "sourcebillid", 1L, "voucherid", 700L);
        save("gl_voucher", 700L, "billno", "V-700");
        ListView v = openList("cal_costrecord_subentity");
        Host.selectRows(v, 1L, 2L);
        Host.doOperation(v, "fixisvoucher");

        // Record 1 takes id 700 and number V-700 from the tracked voucher and gains a cal_voucher
        // row.
        DynamicObject tracked = Store.load("cal_costrecord", 1L);
        assertEquals(700L, tracked.getLong("fivoucherid"));
        assertEquals("V-700", tracked.getString("fivouchernum"));
        assertTrue(QueryServiceHelper.exists("cal_voucher", new QFilter("costrecordid", "=", 1L).toArray()));
        // Record 2's voucher id goes back to 0 and isvoucher to false.
        DynamicObject untracked = Store.load("cal_costrecord", 2L);
        assertEquals(0L, untracked.getLong("fivoucherid"));
        assertFalse(untracked.getBoolean("isvoucher"));
        // The list is refreshed exactly once after the operation.
        assertEquals(1, v.getRefreshCount());
    }

    @Test
    void calcStatusLinksToTheInTimeReport() {
        record(1L);
        ListView v = openList("cal_costrecord_subentity");
        // Clicking billno opens nothing; clicking calstatus opens the in-time report with the
        // record id as billid.
        Host.listHyperLinkClick(v, "billno", 1L);
        assertTrue(v.getShownForms().isEmpty());
        Host.listHyperLinkClick(v, "calstatus", 1L);
        assertEquals("cal_calintimerpt", v.getShownForms().get(0).getFormId());
        // Casting to Object selects assertEquals(Object, Object), so the boxed 1L is compared with
        // the custom param by equals.
        assertEquals(1L, (Object) v.getShownForms().get(0).getCustomParam("billid"));
    }

    @Test
    void estimateBookModesAreUpgradedOnceThenTheApListIsOffered() {
        save("sbs_intersystemcallconf", 1L, "number", "cal_ap", "enable", true);
        // Account book 1 has an entry for the same app id that handParams uses and relates it to
        // cost account 401.
        DynamicObject book = obj("gl_accountbook", 1L, "enable", true);
        DynamicObject bookRow = book.getDynamicObjectCollection("b_entry").addNew();
        bookRow.set("b_app", "/KIUHEXROK3D");
        bookRow.getDynamicObjectCollection("b_relatebook").addNew().set("fbasedataid", 401L);
        Store.save(book);
        ListView v = openList("cal_costrecord_subentity", "pagetype", "A");
        Host.setFilter(v, "calorg.id", 101L);
        // Search followed by bindData runs the history check. With no mode stored for org 101,
        // mode A is written, and a completion notice appears with no confirm.
        Host.search(v);
        Host.bindData(v);
        // No mode yet: the history check gives org 101 the inventory estimate mode, once.
        assertEquals("A", QueryServiceHelper.queryOne("bd_scmbizfin_param", "estimatebookmode",
                new QFilter("org", "=", 101L).toArray()).getString("estimatebookmode"));
        assertTrue(v.getNotifications().get(0).contains("历史数据检查已执行完成"), v.getNotifications().toString());
        assertTrue(v.getConfirms().isEmpty());

        DynamicObject mode = QueryServiceHelper.queryOne("bd_scmbizfin_param", "id", null);
        Store.save(obj("bd_scmbizfin_param", mode.getLong("id"), "org", 101L, "estimatebookmode", "B"));
        // After the switch to mode B, bindData alone asks nothing. A new search followed by
        // bindData shows one confirm.
        Host.bindData(v);
        assertTrue(v.getConfirms().isEmpty());
        Host.search(v);
        Host.bindData(v);
        assertEquals(1, v.getConfirms().size());
        // Answering Yes opens the ap_busbill list for org 101, passed both as its use org and as
        // the orgId param.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        ListShowParameter ap = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("ap_busbill", ap.getBillFormId());
        assertEquals(101L, ap.getUseOrgId());
        assertEquals(101L, (Object) ap.getCustomParam("orgId"));

        // The history check ran once: an org whose mode is gone since is offered the parameter page.
        Store.delete("bd_scmbizfin_param", mode.getLong("id"));
        // getConfirms keeps the earlier prompt, so the new one is at index 1. Yes opens
        // bd_scmbizfin_param as the second shown form.
        Host.search(v);
        Host.bindData(v);
        assertTrue(v.getConfirms().get(1).contains("未设置业财参数暂估记账模式"), v.getConfirms().toString());
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("bd_scmbizfin_param", v.getShownForms().get(1).getFormId());
    }

    @Test
    void filterPanelTakesTheCallersDefaultsAndLimitsItsLists() {
        save("cal_bd_costaccount", 402L, "number", "CA402", "name", "CA402", "calorg", 102L, "enable", "1");
        // A QueryVoucherItemTask caller passes org and account as text, and they become the filter
        // defaults 102 and 402.
        ListView v = openList("cal_costrecord_subentity", "source", "QueryVoucherItemTask", "costaccount", "402",
                "calorg", "102");
        assertEquals("102", Host.filterColumns(v).get(0).getDefaultValue());
        assertEquals("402", Host.filterColumns(v).get(1).getDefaultValue());
        assertEquals(Boolean.FALSE, v.isVisible("bar_updatestocktype"));
        save("bd_material", 31L, "status", "C");
        save("bd_material", 32L, "status", "A");
        // Only material 31, with status C, is offered in the material filter list.
        assertEquals(List.of(31L), ids("bd_material", Host.filterF7(v, "material.number")));

        // A voucher page drops the bill status column.
        ListView page = openList("cal_costrecord_subentity", "pagetype", "C");
        // Page C's filter columns are org name, account name and book date.
        assertEquals(List.of("calorg.name", "costaccount.name", "bookdate"),
                Host.filterColumns(page).stream().map(c -> c.getFieldName()).toList());
    }
}
