package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CalculateInParams;

class CalculateInCostTaskTest extends InFixture {
    private static final long E1 = 5011L;
    private static final long E2 = 5012L;

    @Test
    void spreadsTheSummaryCostOntoTheDetailRecordsByQuantity() {
        Map<Long, BigDecimal> costs = run("40");
        assertEquals(0, new BigDecimal("50").compareTo(costs.get(E1)));
        assertEquals(0, new BigDecimal("150").compareTo(costs.get(E2)));
        assertEquals("成本账簿“CA401”入库汇总核算计算成功。", Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
        DynamicObject balance = Store.query("cal_bal", "baseqty,actualcost", new QFilter[] {new QFilter("material", "=", 301L)}, null, -1).get(0);
        assertEquals(0, new BigDecimal("40").compareTo(balance.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("200").compareTo(balance.getBigDecimal("actualcost")));
    }

    @Test
    void stopsWhenTheRecordsNoLongerMatchTheSummary() {
        Map<Long, BigDecimal> costs = run("50");
        assertEquals(0, BigDecimal.ZERO.compareTo(costs.get(E1)));
        assertEquals("FAILED", Store.query("sch_task", "status", null, null, -1).get(0).getString("status"));
    }

    /** Two January records of 10 and 30; a summary row of the given quantity costing 200; the costs written. */
    private Map<Long, BigDecimal> run(String summaryQty) {
        DynamicObject material = Store.load("bd_material", 301L);
        DynamicObject record = obj("cal_costrecord", 501L, "billno", "CR001", "billstatus", "C", "costaccount", ACCOUNT,
                "calorg", 101L, "bookdate", date(1, 5), "calbilltype", "IN", "bizentityobject", "im_otherinbill");
        set(record.getDynamicObjectCollection("entry").addNew(), "id", E1, "material", material, "baseqty", new BigDecimal("10"),
                "actualcost", new BigDecimal("20"));
        set(record.getDynamicObjectCollection("entry").addNew(), "id", E2, "material", material, "baseqty", new BigDecimal("30"),
                "actualcost", new BigDecimal("60"));
        SaveServiceHelper.save(new DynamicObject[] {record});
        for (long entry : new long[] {E1, E2}) {
            DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecordentry (fentryid, fid, factualcost) values (?, 501, 0)", new Object[] {entry});
        }
        CalculateInParams summary = new CalculateInParams();
        summary.setGatherID("301");
        summary.setBaseqty(new BigDecimal(summaryQty));
        summary.setActualCost(new BigDecimal("200"));
        summary.setUnitActualCost(new BigDecimal("5"));
        summary.setMaterialCost(new BigDecimal("200"));
        summary.setUnitMaterialCost(new BigDecimal("5"));
        Map<String, Object> params = new HashMap<>();
        params.put("COSTACCOUNT", ACCOUNT);
        params.put("STARTTIME", date(1, 1).getTime());
        params.put("ENDTIME", date(1, 31).getTime());
        params.put("SUMTYPE", "material");
        params.put("MATIDS", List.of(301L));
        params.put("CUROPPAGEIDTIMEKEY", "page1");
        params.put("PAGEINDEX", 0);
        params.put("BATCHSTR", "1");
        params.put("AMT_PRECISION", "2");
        params.put("PARAMLIST", JSON.toJSONString(List.of(JSON.toJSONString(summary))));
        params.put("QFILTER", new QFilter("costaccount", "=", ACCOUNT).toSerializedString());
        dispatch("CalculateInCostTask", params);
        Map<Long, BigDecimal> costs = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("cal"), "select fentryid, factualcost from t_cal_calcostrecordentry")) {
            for (Row row : ds) {
                costs.put(row.getLong("fentryid"), row.getBigDecimal("factualcost"));
            }
        }
        return costs;
    }
}
