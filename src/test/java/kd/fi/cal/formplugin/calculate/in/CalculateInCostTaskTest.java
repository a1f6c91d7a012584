/*
 * Runs the inbound summary cost task over two January entries of material 301 and checks how one
 * summary row's cost is spread onto them. Each test calls run, which saves record 501, puts the
 * summary row into the task parameters and dispatches the task. It then returns every entry's cost
 * read back from the store, so the tests can compare the entries before and after. The first test
 * also checks the detail cost element, the message sent and the balance.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CalculateInParams;

class CalculateInCostTaskTest extends InFixture {
    /**
     * Entry ids of the record's two entries; costs() keys its map by entry id, so the tests look
     * the costs up by these.
     */
    private static final long E1 = 5011L;
    private static final long E2 = 5012L;

    @Test
    void spreadsTheSummaryCostOntoTheDetailRecordsByQuantity() {
        // The summary row is 40 units at unit cost 5. E1 gets 10 × 5 = 50. E2 gets 30 × 5 = 150
        // plus its fee of 10, so 160.
        Map<Long, BigDecimal> costs = run("40");
        assertEquals(0, new BigDecimal("50").compareTo(costs.get(E1)));
        assertEquals(0, new BigDecimal("160").compareTo(costs.get(E2)));
        // The material element's detail holds the material cost only, not the fee.
        DynamicObject e2 = Store.load("cal_costrecord", 501L).getDynamicObjectCollection("entry").get(1);
        assertEquals(0, new BigDecimal("150").compareTo(e2.getDynamicObjectCollection("subentrycostelement").get(0).getBigDecimal("sub_actualcost")));
        assertEquals("成本账簿“CA401”入库汇总核算计算成功。", Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
        // The balance holds the summary quantity 40 and both entries' costs, 50 + 160 = 210.
        DynamicObject balance = Store.query("cal_bal", "baseqty,actualcost", new QFilter[] {new QFilter("material", "=", 301L)}, null, -1).get(0);
        assertEquals(0, new BigDecimal("40").compareTo(balance.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("210").compareTo(balance.getBigDecimal("actualcost")));
    }

    @Test
    void stopsWhenTheRecordsNoLongerMatchTheSummary() {
        // The entries add up to 10 + 30 = 40, not the summary's 50, so the task fails and E1 keeps
        // the 20 it was saved with.
        Map<Long, BigDecimal> costs = run("50");
        assertEquals(0, new BigDecimal("20").compareTo(costs.get(E1)));
        assertEquals("FAILED", Store.query("sch_task", "status", null, null, -1).get(0).getString("status"));
    }

    /** Two January records of 10 and 30, the second with a fee of 10; a summary row of the given quantity costing 200; the costs written. */
    private Map<Long, BigDecimal> run(String summaryQty) {
        DynamicObject material = Store.load("bd_material", 301L);
        DynamicObject record = obj("cal_costrecord", 501L, "billno", "CR001", "billstatus", "C", "costaccount", ACCOUNT,
                "calorg", 101L, "bookdate", date(1, 5), "calbilltype", "IN", "bizentityobject", "im_otherinbill");
        set(record.getDynamicObjectCollection("entry").addNew(), "id", E1, "material", material, "baseqty", new BigDecimal("10"),
                "actualcost", new BigDecimal("20"));
        set(record.getDynamicObjectCollection("entry").addNew(), "id", E2, "material", material, "baseqty", new BigDecimal("30"),
                "actualcost", new BigDecimal("70"), "fee", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {record});
        CalculateInParams summary = new CalculateInParams();
        // The gather id is the material id 301 as text, the same material that MATIDS names below.
        summary.setGatherID("301");
        summary.setBaseqty(new BigDecimal(summaryQty));
        summary.setActualCost(new BigDecimal("200"));
        summary.setUnitActualCost(new BigDecimal("5"));
        summary.setMaterialCost(new BigDecimal("200"));
        summary.setUnitMaterialCost(new BigDecimal("5"));
        // PARAMLIST is a JSON list whose items are JSON strings themselves, so the summary is
        // serialised twice: once alone and once inside the list.
        dispatch(CalculateInCostTask.class.getName(), "COSTACCOUNT", ACCOUNT, "STARTTIME", date(1, 1).getTime(),
                "ENDTIME", date(1, 31).getTime(), "SUMTYPE", "material", "MATIDS", List.of(301L), "CUROPPAGEIDTIMEKEY", "page1",
                "PAGEINDEX", 0, "BATCHSTR", "1", "AMT_PRECISION", "2", "PARAMLIST", JSON.toJSONString(List.of(JSON.toJSONString(summary))),
                "QFILTER", new QFilter("costaccount", "=", ACCOUNT).toSerializedString());
        return costs();
    }
}
