/*
 * Drives the cal_batchmodify form over two standard cost difference bills and two adjustment bills
 * kept in the store, then checks the rewritten entry rows, the notifications and the confirms.
 * bills() seeds the orgs, warehouses, locations, org 101's warehouse setup, and cost account 11,
 * whose divide basis lists warehouse and location. Each test opens the form with open(entity),
 * sets values and clicks btnok through Host, then reloads the saved rows with row(). Notifications
 * pile up on the view in call order, so later checks read index 1 or 2 rather than 0.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Standard cost difference bills 41 and 42 (passed as caldifffromentity) of account 11 and org 101,
 * which divide by warehouse and location; adjustment bills 41 and 42 of the same account and org.
 */
class CostAdjustBatchModifyPluginTest extends StoreFixture {

    @BeforeEach
    void bills() {
        save("bos_org", 101L, "number", "org101");
        save("bos_org", 102L, "number", "org102");
        save("bd_warehouse", 501L, "number", "W1");
        save("bd_warehouse", 502L, "number", "W2");
        // Warehouse 503 has locations switched on but no location row of its own. After the
        // warehouse changes to 503, the tests expect a confirm about an empty location.
        save("bd_warehouse", 503L, "number", "W3", "isopenlocation", true);
        save("bd_location", 601L, "warehouse", 501L);
        save("bd_location", 602L, "warehouse", 502L);
        // Org 101's setup lists 502 and 503 only, and the warehouse F7 in fieldPickerAndF7s is
        // expected to return exactly these two; 501 is left out.
        save("im_warehousesetup", 1L, "org", 101L, "warehouse", 502L);
        save("im_warehousesetup", 2L, "org", 101L, "warehouse", 503L);
        save("cal_bd_dividebasis", 71L, "dividebasis", ",warehouse,location,");
        // Account 11 belongs to calculation org 101 and has one orgentry row for org 102; the
        // owner F7 is expected to list only 102.
        saveWith(obj("cal_bd_costaccount", 11L, "calorg", 101L, "dividebasis", 71L), "orgentry", "org", 102L);
        saveWith(obj("bd_accountingsys", 201L, "enable", "1"), "bizorgentry", "bizacctorg", 101L, "bizorg", 101L);
        // Runs four times. i = 0 and 1 save cal_stdcostdiffbill, i = 2 and 3 save
        // cal_costadjustbill, and id = 41 + i % 2 gives 41, 42, 41, 42. Both entities therefore
        // hold bills 41 and 42, numbered AJ41 and AJ42, each with one row at warehouse 501,
        // location 601 and accounttype "X".
        for (int i = 0; i < 4; i++) {
            long id = 41 + i % 2;
            saveWith(obj(i < 2 ? "cal_stdcostdiffbill" : "cal_costadjustbill", id, "billno", "AJ" + id, "costaccount", 11L,
                    "calorg", 101L, "billstatus", "A", "isupdatecost", true), "entryentity", "warehouse", 501L, "location",
                    601L, "accounttype", "X");
        }
    }

    private static FormView open() {
        return open("cal_stdcostdiffbill");
    }

    /** The form on bills 41 and 42 of the entity; the adjustment bill is the default (no caldifffromentity). */
    private static FormView open(String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_batchmodify");
        p.setCustomParam("billstatus", "A");
        p.setCustomParam("ids", new JSONArray(List.of(41L, 42L)));
        // The form treats a missing caldifffromentity as the adjustment bill, so the parameter is
        // passed only for other entities.
        if (!"cal_costadjustbill".equals(entity)) {
            p.setCustomParam("caldifffromentity", entity);
        }
        return Host.open(p);
    }

    private static DynamicObject row(long bill) {
        return row("cal_stdcostdiffbill", bill);
    }

    private static DynamicObject row(String entity, long bill) {
        // Reads entry row 0 only, which is enough because every bill is saved with a single row.
        return load(entity, bill).getDynamicObjectCollection("entryentity").get(0);
    }

    /** The user moves the chosen bills' rows to org 101, warehouse 502, location 602 and confirms. */
    private static void moveToLocation602(FormView v) {
        // The field list is comma-delimited, with a comma at each end.
        Host.setValue(v, "modifyfields", ",storageorgunit,warehouse,location,");
        Host.setValue(v, "storageorgunit", 101L);
        Host.setValue(v, "warehouse", 502L);
        Host.setValue(v, "location", 602L);
        Host.click(v, "btnok");
    }

    /** The chosen fields are written to every chosen bill's rows; a blank required location fails them. */
    @Test
    void modifiesChosenFieldsOfChosenBills() {
        FormView v = open();
        moveToLocation602(v);
        assertEquals("success: 修改成功。", v.getNotifications().get(0));
        assertEquals("btnok", v.getReturnData());
        for (long bill = 41; bill <= 42; bill++) {
            assertEquals(502L, row(bill).getLong("warehouse.id"));
            assertEquals(602L, row(bill).getLong("location.id"));
            assertEquals(101L, row(bill).getLong("storageorgunit.id"));
            // accounttype was stored as "X" and is expected to be null after the modify, so the
            // write clears it.
            assertNull(row(bill).get("accounttype"));
        }

        // Only the warehouse changes here, to 503. The test expects the location to come out
        // blank, which raises the confirm below.
        Host.setValue(v, "warehouse", 503L);
        Host.click(v, "btnok");
        assertEquals("“仓位”字段值为空，请确认是否要批量清空？", v.getConfirms().get(0));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // Answering Yes fails both bills (0 succeed, 2 fail), so bill 41 still shows warehouse 502
        // from the first modify.
        assertTrue(v.getNotifications().get(1).startsWith("tip: 修改成功0条，修改失败2条。"));
        assertEquals(502L, row(41).getLong("warehouse.id"));

        // Choosing warehouse without storageorgunit is rejected before anything is written.
        Host.setValue(v, "modifyfields", ",warehouse,");
        Host.click(v, "btnok");
        assertEquals("error: 修改字段勾选仓库时必须勾选库存组织。", v.getNotifications().get(2));
    }

    /** On the adjustment bills: the cost account's divide basis makes a location required. */
    @Test
    void modifiesAdjustmentBillsByTheirAccountsDivideBasis() {
        FormView v = open("cal_costadjustbill");
        // The owner defaults to org 101, the calculation org of the bills' account.
        assertEquals(101L, v.getModel().getDataEntity().getLong("owner.id"));
        moveToLocation602(v);
        assertEquals("success: 修改成功。", v.getNotifications().get(0));
        assertEquals(602L, row("cal_costadjustbill", 42).getLong("location.id"));
        assertNull(row("cal_costadjustbill", 42).get("accounttype"));

        Host.setValue(v, "warehouse", 503L);
        Host.click(v, "btnok");
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // The failure names the account's divide basis, since basis 71 includes location.
        assertTrue(v.getNotifications().get(1).contains("账簿下的“划分依据”包含仓位"), v.getNotifications().get(1));

        // Clearing the location of warehouse 502 is allowed, but closing the confirm with Cancel keeps it.
        Host.setValue(v, "warehouse", 502L);
        Host.setValue(v, "location", null);
        Host.click(v, "btnok");
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        assertEquals(602L, row("cal_costadjustbill", 41).getLong("location.id"));
        assertEquals(602L, row("cal_costadjustbill", 42).getLong("location.id"));
    }

    /** The field picker by status, the owner default, the fields shown, and the four F7s. */
    @Test
    void fieldPickerAndF7s() {
        FormView v = open();
        // Sorted, so this check covers which fields are offered and not their order.
        List<String> offered = comboValues(v, "modifyfields").stream().sorted().collect(Collectors.toList());
        assertEquals(List.of("location", "owner", "productline", "storageorgunit", "warehouse"), offered);
        // The default selection has no trailing comma and leaves out location.
        assertEquals(",storageorgunit,warehouse,owner,productline", v.getModel().getValue("modifyfields"));
        assertEquals(101L, v.getModel().getDataEntity().getLong("owner.id"));
        Host.setValue(v, "modifyfields", ",owner,");
        assertEquals(Boolean.TRUE, v.isVisible("owner"));
        assertEquals(Boolean.FALSE, v.isVisible("warehouse"));

        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "owner", 0)));
        assertEquals(List.of(101L), Host.listRows(Host.f7(v, "storageorgunit", 0)));
        Host.f7(v, "warehouse", 0);
        // The warehouse F7 needs a storage org first; with none set it reports an exception
        // instead of listing rows.
        assertEquals("exception: 请输入库存组织。", v.getNotifications().get(0));
        Host.setValue(v, "storageorgunit", 101L);
        assertEquals(List.of(502L, 503L), Host.listRows(Host.f7(v, "warehouse", 0)));
        Host.setValue(v, "warehouse", 502L);
        // With warehouse 502 chosen, only its location 602 is listed, not 601, which belongs to
        // 501.
        assertEquals(List.of(602L), Host.listRows(Host.f7(v, "location", 0)));
    }
}
