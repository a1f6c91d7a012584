package kd.fi.cal.formplugin.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Calc org 101 with account 301 (policy 401, currency 501) in period 601 (2024-01); balances of
 * storage unit 201 and warehouse 801: material 701 with quantity 0 and cost 100, material 702
 * with quantity 10 and cost 0, material 703 with quantity 5 and cost 50.
 */
class ExceCostSummaryBillPluginTest {

    @BeforeEach
    void data() {
        Store.clear();
        DB.reset();
        RequestContext.get().setOrgId(101L);
        CalDbParamServiceHelper.setValue("cal_task_type", "realtime");
        save("bos_org", 101L, "name", "org101");
        save("bos_org", 201L, "name", "org201");
        save("bos_billtype", 901L, "number", "im_SalOutBill_STD_BT_S");
        save("bd_currency", 501L, "amtprecision", 2);
        save("cal_bd_calpolicy", 401L, "currency", 501L);
        save("bd_period", 601L, "periodyear", 2024, "periodnumber", 1, "begindate", new Date(1704067200000L),
                "enddate", new Date(1706659200000L));
        save("cal_bd_costaccount", 301L, "name", "CA301", "calorg", 101L, "calpolicy", 401L, "ismainaccount", true,
                "enable", "1", "status", "C");
        DynamicObject ctrl = obj("cal_sysctrlentity", 1L);
        DynamicObject row = ctrl.getDynamicObjectCollection("entry").addNew();
        row.set("costaccount", 301L);
        row.set("currentperiod", 601L);
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
        balance(1001L, 701L, "0", "100");
        balance(1002L, 702L, "10", "0");
        balance(1003L, 703L, "5", "50");
    }

    @Test
    void queryListsTheExceptionBalancesInDetail() {
        FormView v = Host.open("cal_excebalancesumlist");
        Host.setValue(v, "sumtype", "A");
        Host.setValue(v, "partitionsize", 100);
        Host.setValue(v, "isexcedata", true);
        Host.doOperation(v, "query");
        Host.progress(v, "progressbarap");

        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size(), v.getNotifications().toString());
        assertEquals(1001L, rows.get(0).getLong("balanceid"));
        assertEquals(0, new BigDecimal("-100").compareTo(rows.get(0).getBigDecimal("margin")));
        assertEquals(1002L, rows.get(1).getLong("balanceid"));
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(1).getBigDecimal("periodendqty")));
    }

    private static void balance(long id, long material, String qty, String cost) {
        save("cal_balance", id, "calorg", 101L, "costaccount", 301L, "storageorgunit", 201L, "ownertype", "bos_org",
                "owner", 201L, "material", material, "assist", 0L, "lot", "", "warehouse", 801L, "location", 0L,
                "invtype", 0L, "invstatus", 0L, "project", 0L, "configuredcode", 0L, "tracknumber", 0L, "baseunit", 0L,
                "profitcenter", 0L, "currency", 501L, "accounttype", "A", "period", 202401, "endperiod", 999912,
                "periodendqty", new BigDecimal(qty), "periodendactualcost", new BigDecimal(cost));
    }

    private static DynamicObject obj(String entity, Object id, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(String entity, Object id, Object... fields) {
        DynamicObject o = obj(entity, id, fields);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
