package kd.fi.cal.formplugin.bill;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Data the bill/ tests put in the store: org 101 with cost account 401, whose current period 501
 * is May 2026 (start period 500, April 2026).
 */
abstract class BillFixture {
    static final long SETTING_ID = 683799445774680063L;

    @BeforeEach
    void emptyStore() {
        Store.clear();
        DB.reset();
        SystemParamServiceHelper.clear();
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("bos_org", 102L, "number", "org102", "name", "org102");
        save("bd_period", 500L, "begindate", date(2026, 4, 1), "enddate", date(2026, 4, 30));
        save("bd_period", 501L, "begindate", date(2026, 5, 1), "enddate", date(2026, 5, 31));
        save("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true, "status", "C");
        DynamicObject ctrl = obj("cal_sysctrlentity", 1L);
        DynamicObject row = ctrl.getDynamicObjectCollection("entry").addNew();
        row.set("costaccount", 401L);
        row.set("isenabled", true);
        row.set("startperiod", 500L);
        row.set("currentperiod", 501L);
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
    }

    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    static DynamicObject obj(String entity, Object id, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    static DynamicObject save(String entity, Object id, Object... fields) {
        DynamicObject o = obj(entity, id, fields);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    static void param(String key, String value) {
        CalDbParamServiceHelper.setValue(key, value);
    }

    /** The discharge type (app parameter) of org 101. */
    static void dischargeType(String type) {
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "dischargetype", type);
    }

    /** The settings' purchase business objects. */
    static void purchaseEntities(String... numbers) {
        DynamicObject setting = obj("cal_setting", SETTING_ID);
        for (String number : numbers) {
            setting.getDynamicObjectCollection("purbiztype").addNew().set("fbasedataid", obj("bos_entityobject", number, "number", number));
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }

    /** A cost record of account 401 and org 101. */
    static DynamicObject record(long id, Object... fields) {
        DynamicObject r = obj("cal_costrecord", id, "costaccount", 401L, "calorg", 101L, "billstatus", "C");
        for (int i = 0; i < fields.length; i += 2) {
            r.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    static ListView openList(String billFormId, Object... customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        for (int i = 0; i < customParams.length; i += 2) {
            p.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) Host.open(p);
    }
}
