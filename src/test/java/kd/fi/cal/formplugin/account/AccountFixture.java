/*
 * Fills the store after StoreFixture.clearStore has emptied it. The system gets its owner rows and
 * the account its two orgentry rows before each single save. The control row is saved last and
 * refers to account 401 and period 701, which by then exist. Each period runs from the first of
 * its month to the last millisecond, so any time of a day in that month falls inside it.
 */
package kd.fi.cal.formplugin.account;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Calc org 101 accounts in system 201 for owners 102 and 103; cost account 401 ("CA401") of org
 * 101 with those owners is in period 701 (Jan 2026) of periods 701-703 (Jan-Mar, type 601),
 * started there.
 */
abstract class AccountFixture extends StoreFixture {

    @BeforeEach
    void fillStore() {
        for (long id = 101; id <= 103; id++) {
            save("bos_org", id, "number", "org" + id, "name", "org" + id);
        }
        DynamicObject sys = obj("bd_accountingsys", 201L, "enable", "1");
        for (long owner = 102; owner <= 103; owner++) {
            DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
            row.set("bizacctorg", 101L);
            row.set("bizorg", owner);
        }
        SaveServiceHelper.save(new DynamicObject[] {sys});
        save("cal_bd_calpolicy", 501L, "periodtype", 601L);
        DynamicObject account = obj("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L,
                "calsystem", 201L, "calpolicy", 501L, "enable", "1");
        account.getDynamicObjectCollection("orgentry").addNew().set("org", 102L);
        account.getDynamicObjectCollection("orgentry").addNew().set("org", 103L);
        SaveServiceHelper.save(new DynamicObject[] {account});
        // Period ids are 700 plus the month, and names put a 0 before the month. This layout only
        // holds for months 1 to 9.
        for (int month = 1; month <= 3; month++) {
            save("bd_period", 700L + month, "name", "2026-0" + month, "periodtype", 601L, "periodyear", 2026,
                    "periodnumber", month, "begindate", date(month, 1), "enddate", lastDay(month));
        }
        // Account 401 is enabled with start and current period 701. The settle tests move
        // currentperiod on from here, and the close tests derive their dates from it.
        saveWith(obj("cal_sysctrlentity", 801L, "org", 101L), "entry", "costaccount", 401L, "isenabled", true,
                "startperiod", 701L, "currentperiod", 701L);
    }

    static Date date(int month, int day) {
        return date(2026, month, day);
    }

    /**
     * Adds one month to the first of the month, then steps back one millisecond. lastDay(1) is 31
     * Jan 2026 23:59:59.999 and lastDay(2) is 28 Feb 2026 23:59:59.999.
     */
    static Date lastDay(int month) {
        Calendar c = Calendar.getInstance();
        c.setTime(date(month, 1));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }
}
