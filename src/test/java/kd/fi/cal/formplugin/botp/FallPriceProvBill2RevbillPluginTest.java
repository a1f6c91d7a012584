/*
 * Pushes price-provision bills into reversal bills through the conversion host and checks how much
 * of each provision row gets reversed. data saves the account, its periods, two stock balances and
 * provision 1 with three rows. The tests push that provision or a second one and compare each
 * row's revbaseqty and revamount using assertRev.
 */
package kd.fi.cal.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Pushing a provision bill of account 501 (current period 602) into a reversal bill: provision 1
 * of period 601 holds 25 of material 1 in warehouse 71 in three rows; 8 of it is still in stock there.
 */
class FallPriceProvBill2RevbillPluginTest extends StoreFixture {
    @BeforeEach
    void data() {
        save("bd_period", 601L);
        save("bd_period", 602L);
        save("cal_bd_costaccount", 501L);
        // Period 602 is account 501's current period, so provision 1 of period 601 is a past one.
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", 501L, "currentperiod", 602L);
        save("bd_material", 1L, "number", "M1");
        // Warehouse 71 still holds 8 of the 25 provided, so 17 have gone.
        save("cal_balance", 1L, "costaccount", 501L, "material", 1L, "period", 602L, "warehouse", 71L, "periodendqty", new BigDecimal("8"));
        // Stock in another warehouse is not the stock of the provided rows.
        save("cal_balance", 2L, "costaccount", 501L, "material", 1L, "period", 602L, "warehouse", 72L, "periodendqty", new BigDecimal("5"));
        DynamicObject bill = provision(1L, 601L);
        row(bill, "10", "100", "30", "0");
        row(bill, "10", "50", "0", "90");
        row(bill, "5", "40", "0", "180");
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static DynamicObject provision(long id, long period) {
        return obj("cal_price_provbill", id, "costaccount", 501L, "periodid", period);
    }

    /**
     * expiryTo and ageFrom fill the expiry-date and stock-age bands that order the rows for
     * reversal.
     */
    private static void row(DynamicObject bill, String qty, String required, String expiryTo, String ageFrom) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("material", 1L);
        row.set("warehouse", 71L);
        row.set("baseqty", new BigDecimal(qty));
        row.set("requireamount", new BigDecimal(required));
        row.set("expirydateto", new BigDecimal(expiryTo));
        row.set("invagefrom", new BigDecimal(ageFrom));
    }

    @Test
    void aProvisionOfTheCurrentPeriodIsNotReversedUnlessAllowed() {
        // Provision 2 has no rows and belongs to the current period 602.
        SaveServiceHelper.save(new DynamicObject[] {provision(2L, 602L)});
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.push("cal_price_provbill", "cal_price_revbill", 2L));
        assertEquals("请选择往期数据。", refused.getMessage());

        // With this parameter set to true, the same push gives one bill.
        CalDbParamServiceHelper.setValue(CalDbParamConstant.ALLOW_CURRENT_PERIOD_PRICE_REV, "true");
        assertEquals(1, Host.push("cal_price_provbill", "cal_price_revbill", 2L).size());
    }

    @Test
    void theQuantityGoneReversesRowsByExpiryDateThenOldestStockAge() {
        // Of the 17 gone, row 0 goes first because of its expiry band of 30, taking all 10 for
        // 100. Row 2, the oldest at age 180, takes 5 for 40. Row 1 takes the last 2 for 50 × 2/10
        // = 10.
        List<DynamicObject> bills = Host.push("cal_price_provbill", "cal_price_revbill", 1L);
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("entry");
        assertRev(rows.get(0), "10", "100");
        assertRev(rows.get(1), "2", "10");
        assertRev(rows.get(2), "5", "40");
    }

    @Test
    void whatEarlierReversalsTookIsNotReversedAgain() {
        DynamicObject bill = load("cal_price_provbill", 1L);
        // Row 0 has already reversed 4, so 21 stay provided and 21 − 8 = 13 are gone. Row 0 takes
        // its remaining 6 for 100 × 6/10 = 60, then rows 2 and 1 take 5 and 2 as before.
        bill.getDynamicObjectCollection("entry").get(0).set("rushbaseqty", new BigDecimal("4"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObjectCollection rows = Host.push("cal_price_provbill", "cal_price_revbill", 1L).get(0).getDynamicObjectCollection("entry");
        assertRev(rows.get(0), "6", "60");
        assertRev(rows.get(1), "2", "10");
        assertRev(rows.get(2), "5", "40");
    }

    private static void assertRev(DynamicObject row, String qty, String amount) {
        // compareTo ignores scale, so 10 matches 10.00; on failure the row itself is printed.
        assertEquals(0, new BigDecimal(qty).compareTo(row.getBigDecimal("revbaseqty")), row.toString());
        assertEquals(0, new BigDecimal(amount).compareTo(row.getBigDecimal("revamount")), row.toString());
    }
}
