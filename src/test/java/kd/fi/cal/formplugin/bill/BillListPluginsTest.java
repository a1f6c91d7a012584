/*
 * Drives the cost calculation list views through Host, with data from BillFixture, and checks
 * three list plugins: a one-time upgrade of purchase write-off book dates, moving difference-group
 * bill book dates to the current period's start, and the account, create-type and debug-button
 * limits of the difference-group list. Each test seeds parameters or rows first, then opens the
 * list and clicks or filters, then reads the stored rows back. The seeding must come before the
 * click that reads it.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class BillListPluginsTest extends BillFixture {

    @Test
    void purchaseWriteoffBookDatesAreUpgradedOnce() {
        // With the upgrade parameter false, the first click is expected to give a notice with the
        // not-enabled text. The assertion message prints every notice so that a failure shows what
        // arrived instead.
        param(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA, "false");
        ListView v = openList("cal_purwfbookdate");
        Host.itemClick(v, "updatehisdata_btn");
        assertTrue(v.getNotifications().get(0).contains("未开启"), v.getNotifications().toString());

        // Model parameter 1 plus three records in write-off period 501: two split-created ones
        // dated May 3 and April 20, and one dated April 2 that is not split-created.
        param(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL, "1");
        record(1L, "issplitcreate", true, "isinitbill", false, "writeoffperiod", 501L, "bookdate", date(2026, 5, 3));
        record(2L, "issplitcreate", true, "isinitbill", false, "writeoffperiod", 501L, "bookdate", date(2026, 4, 20));
        record(3L, "issplitcreate", false, "isinitbill", false, "writeoffperiod", 501L, "bookdate", date(2026, 4, 2));
        Host.itemClick(v, "updatehisdata_btn");
        List<String> saved = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_purwfbookdate", "type,bookdate",
                new QFilter[] {new QFilter("period", "=", 501L), new QFilter("costaccount", "=", 401L)}, "type")) {
            saved.add(row.getString("type") + row.getDate("bookdate").equals(date(2026, 4, 20)));
        }
        // Both rows end on April 20, the earlier of the two split-created dates. The earlier April
        // 2 of the record that is not split-created is not used. The flag then reads true.
        assertEquals(List.of("Itrue", "Strue"), saved);
        assertTrue(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA));

        // Once the flag is set, a new record changes nothing.
        record(4L, "issplitcreate", true, "isinitbill", false, "writeoffperiod", 501L, "bookdate", date(2026, 4, 5));
        Host.itemClick(v, "updatehisdata_btn");
        assertEquals(date(2026, 4, 20), QueryServiceHelper.queryOne("cal_purwfbookdate", "bookdate",
                new QFilter("type", "=", "I").toArray()).getDate("bookdate"));
    }

    @Test
    void diffGroupBillBookDatesGoToTheCurrentPeriodStart() {
        // Bill 1 is in period 501 dated May 20; bill 2 is in period 500 dated April 15.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_diffgroupbill (fid, fcostaccount, fperiodid, fbookdate) values (?, ?, ?, ?)",
                new Object[] {1L, 401L, 501L, date(2026, 5, 20)});
        DB.execute(DBRoute.of("cal"), "insert into t_cal_diffgroupbill (fid, fcostaccount, fperiodid, fbookdate) values (?, ?, ?, ?)",
                new Object[] {2L, 401L, 500L, date(2026, 4, 15)});
        ListView v = openList("cal_costdiffgroupbill");
        Host.itemClick(v, "updatebookdate");
        List<Date> dates = new ArrayList<>();
        DataSet ds = DB.queryDataSet("test", DBRoute.of("cal"), "select fbookdate from t_cal_diffgroupbill order by fid");
        for (Row row : ds) {
            // Wraps the value in a plain java.util.Date so that the list equality below compares
            // by time in milliseconds.
            dates.add(new Date(row.getDate("fbookdate").getTime()));
        }
        // Bill 1 of period 501 moves to May 1, while bill 2 of period 500 keeps April 15.
        assertEquals(List.of(date(2026, 5, 1), date(2026, 4, 15)), dates);
    }

    @Test
    void diffGroupBillListLimitsAccountsHidesSaleWriteoffAndShowsDebugButton() {
        // Account 402 belongs to org 102, so once the list is filtered on calorg 102 the account
        // filter offers just 402.
        save("cal_bd_costaccount", 402L, "number", "CA402", "name", "CA402", "calorg", 102L, "enable", "1");
        ListView v = openList("cal_costdiffgroupbill");
        // The debug button starts hidden and shows once CAL_DEBUG_MODEL is true and the list is
        // opened again.
        assertEquals(Boolean.FALSE, v.isVisible("bar_updatestocktype"));
        Host.setFilter(v, "calorg.id", 102L);
        assertEquals(List.of("402"), Host.filterColumns(v).get(1).getComboItems().stream().map(i -> i.getValue()).toList());
        // Of the hand and sale write-off create types passed in, only hand remains in the combo.
        assertEquals(List.of(CostAdjustBilCreateTypeEnum.HAND.getValue()), Host.compareCombo(v, "createtype",
                CostAdjustBilCreateTypeEnum.HAND.getValue(), CostAdjustBilCreateTypeEnum.SALE_WF.getValue()));

        param(CalDbParamConstant.CAL_DEBUG_MODEL, "true");
        assertEquals(Boolean.TRUE, openList("cal_costdiffgroupbill").isVisible("bar_updatestocktype"));
    }
}
