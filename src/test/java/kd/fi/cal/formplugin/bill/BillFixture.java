/*
 * Seeds the store before every bill/ scenario and offers helpers to add owners, parameters,
 * settings and cost records. Each run clears the system parameters, saves orgs 101 and 102,
 * periods 500 and 501, account 401, and a control row that enables 401 from period 500 with 501 as
 * current. The helpers only add to this base, so they must be called after it.
 */
package kd.fi.cal.formplugin.bill;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Data the bill/ tests put in the store: org 101 with cost account 401, whose current period 501
 * is May 2026 (start period 500, April 2026).
 */
abstract class BillFixture extends StoreFixture {
    @BeforeEach
    void emptyStore() {
        // Clearing the system parameters keeps a discharge type or other parameter from an earlier
        // scenario out of the next one.
        SystemParamServiceHelper.clear();
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("bos_org", 102L, "number", "org102", "name", "org102");
        save("bd_period", 500L, "begindate", date(2026, 4, 1), "enddate", date(2026, 4, 30));
        save("bd_period", 501L, "begindate", date(2026, 5, 1), "enddate", date(2026, 5, 31));
        save("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true, "status", "C");
        // The control row enables account 401 with start period 500 and current period 501.
        saveWith(obj("cal_sysctrlentity", 1L), "entry", "costaccount", 401L, "isenabled", true, "startperiod", 500L,
                "currentperiod", 501L);
    }

    /** Calc org 101 accounts for the unit in system 201, and account 401 has it as owner. */
    static void owner(long unit) {
        // Saves system 201 with one entry for the unit, then loads account 401 and adds the unit
        // as an owner row.
        saveWith(obj("bd_accountingsys", 201L, "enable", "1"), "bizorgentry", "bizacctorg", 101L, "bizorg", unit);
        saveWith(load("cal_bd_costaccount", 401L), "orgentry", "org", unit);
    }

    /** The discharge type (app parameter) of org 101. */
    static void dischargeType(String type) {
        // The parameter is stored under this app key for org 101.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "dischargetype", type);
    }

    /** The settings' purchase business objects. */
    static void purchaseEntities(String... numbers) {
        DynamicObject setting = obj("cal_setting", SETTING_ID);
        for (String number : numbers) {
            // Each number becomes a business object whose id and number are both that string,
            // added to the settings' purbiztype list.
            setting.getDynamicObjectCollection("purbiztype").addNew().set("fbasedataid", obj("bos_entityobject", number, "number", number));
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }

    /** A cost record of account 401 and org 101. */
    static DynamicObject record(long id, Object... fields) {
        // The extra field pairs are applied after the defaults (account 401, org 101, status C),
        // and the record is then saved.
        DynamicObject r = set(obj("cal_costrecord", id, "costaccount", 401L, "calorg", 101L, "billstatus", "C"), fields);
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }
}
