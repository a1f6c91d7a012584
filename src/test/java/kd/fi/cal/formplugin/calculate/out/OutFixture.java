/*
 * Base class for the calculate/out tests. Before each test it saves the org, warehouse, material,
 * divide basis, calc dimension, cost account and period that reports point at. It also builds and
 * opens reports of those values.
 */
package kd.fi.cal.formplugin.calculate.out;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

/** Data the calculate/out tests put in the store: org 101, warehouse 701, account 201, material 301. */
abstract class OutFixture extends StoreFixture {
    @BeforeEach
    void emptyStore() {
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("bd_warehouse", 701L, "number", "WH1", "name", "WH1");
        save("bd_material", 301L, "number", "M1", "name", "M1");
        // Divide basis 601 splits by owner and then warehouse, which is why values such as
        // "101_701" show as the org and then the warehouse.
        save("cal_bd_dividebasis", 601L, "dividebasis", "owner,warehouse");
        save("cal_bd_caldimension", 602L, "caldimension", "project");
        // costelementbyacct false: the account does not cost by cost element. The report file test
        // depends on this to drop child rows.
        save("cal_bd_costaccount", 201L, "number", "CA201", "calorg", 101L, "costelementbyacct", false);
        save("bd_period", 401L, "number", "202401");
    }

    /** A report of account 201 and material 301 in period 401, dividing by owner and warehouse. */
    static DynamicObject report(long id, Object... fields) {
        DynamicObject r = obj("cal_calculateoutrpt", id, "costaccount", 201L, "calorg", 101L, "period", 401L,
                "material", 301L, "dividebasis", 601L, "caldimension", 602L, "dividebasisvalue", "101_701",
                "caldimensionvalue", "55", "accounttype", "A", "matrix", false);
        // Tests pass extra name-value pairs here, such as a billno or matrix true, on top of these
        // defaults.
        return set(r, fields);
    }

    static FormView openReport(Object pk) {
        return openBill("cal_calculateoutrpt", pk);
    }
}
