package kd.fi.cal.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.impl.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;

class BillGroupSettingHandleTaskTest extends AccountFixture {

    private static void dispatch(String billnos) {
        Map<String, Object> params = new HashMap<>();
        params.put("billnos", billnos);
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask");
        job.setParams(params);
        JobClient.dispatch(job);
    }

    @Test
    void rebuildsTheGroupsOfTheChosenBills() {
        param(CalDbParamConstant.NEW_BALANCE_MODEL, "true");
        param(CalDbParamConstant.DOMAIN_BAL_ENABLE, "true");
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1");
        save("cal_outcalbill", 12L, "bizbillid", 1L, "bizbillno", "B1");
        save("cal_outcalbill", 13L, "bizbillid", 2L, "bizbillno", "B2");
        save("cal_outcalbill", 14L, "bizbillid", 3L, "bizbillno", "B3");
        DynamicObject old = obj("cal_groupbillrecord", 50L);
        old.getDynamicObjectCollection("entryentity").addNew().set("billno", "B1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {old});
        save("cal_account_grouprecord", 51L, "bizgrouprecordid", 50L);
        save("cal_costrecord", 61L, "bizbillid", 1L);
        save("cal_costrecord", 62L, "bizbillid", 3L);

        dispatch("B1;B2\n");
        List<DynamicObject> groups = Store.query("cal_groupbillrecord", "id,entryentity.billid", null, "entryentity.billid", -1);
        assertEquals(List.of(11L, 12L, 13L), groups.stream().map(g -> g.getLong("entryentity.billid")).toList());
        assertEquals(2, Store.query("cal_account_grouprecord", "id", null, null, -1).size());
    }

    @Test
    void aRunningRefreshStopsTheTask() throws InterruptedException {
        param(CalDbParamConstant.HAND_GROUPBILL_SETTING, "true");
        Thread other = new Thread(() -> DLock.create("cal_refreshGroupLock#1").tryLock());
        other.start();
        other.join();
        save("cal_incalbill", 11L, "bizbillid", 1L, "bizbillno", "B1");
        dispatch("B1");
        DLock.forceUnlock("cal_refreshGroupLock#1");
        assertEquals("后台正在刷新成组关系数据，请稍后再试。", Store.query("sch_task", "message", null, null, -1).get(0).getString("message"));
        assertEquals(0, Store.query("cal_groupbillrecord", "id", null, null, -1).size());
    }
}
