package kd.fi.cal.formplugin.calculate.in;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Org 101 with main cost account ACCOUNT "CA401" (enabled, in period 701: Jan 2026, initialised); material 301, sub-element 93 the material default;
 * the settings name one
 * outsourced-in, purchase-in and sale-out business object each. Helpers to put objects in the store
 * and to dispatch a task of this folder by its class name.
 */
abstract class InFixture {
    /** An id as large as the platform's: the abnormal cost review reads it as a long out of the rows it gets as JSON text. */
    static final long ACCOUNT = 1100000000401L;


    @BeforeEach
    void fillStore() {
        Store.clear();
        DB.reset();
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("cal_bd_costaccount", ACCOUNT, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true);
        save("bd_material", 301L, "number", "M301", "name", "M301");
        save("cad_elementdetail", 91L, "element", 92L, "subelement", save("cad_subelement", 93L, "ismaterialdefault", true));
        save("bd_period", 701L, "periodtype", 601L, "periodyear", 2026, "periodnumber", 1, "begindate", date(1, 1), "enddate", date(1, 31));
        DynamicObject ctrl = obj("cal_sysctrlentity", 801L, "org", 101L);
        set(ctrl.getDynamicObjectCollection("entry").addNew(), "costaccount", ACCOUNT, "isenabled", true, "startperiod", 701L,
                "currentperiod", 701L, "isinitend", true);
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
        DynamicObject setting = obj("cal_setting", 683799445774680063L, "calgroupcols", "warehouse");
        String[][] bizTypes = {{"ominbiztype", "im_ominbill"}, {"purbiztype", "im_purinbill"}, {"outsplitebiztype", "im_saloutbill"}};
        for (String[] bizType : bizTypes) {
            DynamicObject entity = save("bos_entityobject", bizType[1], "number", bizType[1]);
            setting.getDynamicObjectCollection(bizType[0]).addNew().set("fbasedataid", entity);
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }

    /** Owner 102 of the account, also the storage org of org 101 with warehouse 87; bill type 61 matched, 62 not. */
    static void ownersStorageOrgsAndBillTypes() {
        DynamicObject org = save("bos_org", 102L, "number", "org102");
        DynamicObject account = Store.load("cal_bd_costaccount", ACCOUNT);
        account.getDynamicObjectCollection("orgentry").addNew().set("org", 102L);
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject system = obj("bd_accountingsys", 88L);
        set(system.getDynamicObjectCollection("bizorgentry").addNew(), "bizacctorg", 101L, "bizorg", org);
        SaveServiceHelper.save(new DynamicObject[] {system});
        save("im_warehousesetup", 89L, "org", org, "warehouse", save("bd_warehouse", 87L, "number", "W87"));
        DynamicObject setting = Store.load("cal_setting", 683799445774680063L);
        setting.getDynamicObjectCollection("billtypematch").addNew().set("fbasedataid", save("bos_billtype", 61L, "number", "im_OtherInBill_STD_BT_S"));
        SaveServiceHelper.save(new DynamicObject[] {setting});
        save("bos_billtype", 62L, "number", "other");
    }

    static Date date(int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, month - 1, day);
        return c.getTime();
    }

    static DynamicObject obj(String entity, Object id, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        set(o, fields);
        return o;
    }

    static DynamicObject set(DynamicObject o, Object... fields) {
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

    static void dispatch(String taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in." + taskClass);
        job.setParams(params);
        JobClient.dispatch(job);
    }
}
