/*
 * Dispatches the abnormal cost review task with one reviewed row and checks what follows: the
 * record's cost, its bill's audit, the balance and the message. The row is a plain map serialised
 * as a JSON list in PARAMLIST. It carries ids as longs and costs as strings. The record starts at
 * status B with a zero cost.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ExpBillCostTaskTest extends InFixture {
    /**
     * These ids are as large as the platform's. The task reads them back as longs from the JSON
     * text.
     */
    private static final long RECORD = 1100000000501L;
    private static final long ENTRY = 1100000005011L;

    @Test
    void appliesTheReviewedCostToTheRecord() {
        DynamicObject material = Store.load("bd_material", 301L);
        // The account gets calpolicy 501, whose period type 601 is the type of period 701.
        save("cal_bd_calpolicy", 501L, "periodtype", 601L);
        DynamicObject account = Store.load("cal_bd_costaccount", ACCOUNT);
        account.set("calpolicy", Store.load("cal_bd_calpolicy", 501L));
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject record = obj("cal_costrecord", RECORD, "billno", "CR001", "billstatus", "B", "costaccount", ACCOUNT,
                "calorg", 101L, "bookdate", date(1, 5), "bizbillid", 71L, "bizentityobject", "im_otherinbill");
        set(record.getDynamicObjectCollection("entry").addNew(), "id", ENTRY, "material", material, "baseqty", new BigDecimal("10"),
                "actualcost", new BigDecimal("0"));
        SaveServiceHelper.save(new DynamicObject[] {record});
        save("im_otherinbill", 71L, "billno", "IN71");
        // 120 over the entry's quantity of 10 gives the unit cost of 12 that the row also carries.
        Map<String, Object> row = new HashMap<>();
        row.put("entryid", ENTRY);
        row.put("costrecordid", RECORD);
        row.put("costaccountid", ACCOUNT);
        row.put("bizentryid", 1100000007001L);
        row.put("billno", "CR001");
        row.put("billstatus", "B");
        row.put("bizbillid", 71L);
        row.put("bizentityobject", "im_otherinbill");
        row.put("material", 301L);
        row.put("actualcost", "120");
        row.put("unitactualcost", "12");
        row.put("materialcost", "120");
        row.put("unitmaterialcost", "12");
        // The other cost fields go in as the string "0".
        for (String zero : new String[] {"processcost", "unitprocesscost", "fee", "resource", "manufacturecost"}) {
            row.put(zero, "0");
        }
        dispatch(ExpBillCostTask.class.getName(), "ERRMSG", "", "COSTACCOUNT", ACCOUNT, "CUROPPAGEIDTIMEKEY", "page1", "PAGEINDEX", 0,
                "BATCHSTR", "1", "YEAR", 2026, "PERIODNUM", 1, "COSTTYPEID", "0", "ISCOSTRECORDDETAIL", "false", "COSTYPEMATERIALMAP", "{}",
                "BILLSTATUS", "B", "PARAMLIST", JSON.toJSONString(List.of(row)));

        DynamicObject updated = Store.load("cal_costrecord", RECORD).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("120").compareTo(updated.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("12").compareTo(updated.getBigDecimal("unitactualcost")));
        assertEquals("D", updated.getString("costsrc"));
        // The bill of the reviewed record is audited, and so is its record.
        assertEquals("C", Store.load("cal_costrecord", RECORD).getString("billstatus"));
        // The audit puts the record's reviewed cost in the balance.
        DynamicObject balance = Store.query("cal_bal", "baseqty,actualcost", null, null, -1).get(0);
        // The balance holds the record's 10 units at the reviewed 120, not the zero the record was
        // saved with.
        assertEquals(0, new BigDecimal("10").compareTo(balance.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("120").compareTo(balance.getBigDecimal("actualcost")));
        assertEquals("异常成本处理全部更新成功。", Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
    }
}
