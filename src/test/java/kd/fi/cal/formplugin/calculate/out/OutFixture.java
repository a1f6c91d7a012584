package kd.fi.cal.formplugin.calculate.out;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data the calculate/out tests put in the store: org 101, warehouse 701, account 201, material 301. */
abstract class OutFixture {
    @BeforeEach
    void emptyStore() {
        Store.clear();
        DB.reset();
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("bd_warehouse", 701L, "number", "WH1", "name", "WH1");
        save("bd_material", 301L, "number", "M1", "name", "M1");
        save("cal_bd_dividebasis", 601L, "dividebasis", "owner,warehouse");
        save("cal_bd_caldimension", 602L, "caldimension", "project");
        save("cal_bd_costaccount", 201L, "number", "CA201", "calorg", 101L, "costelementbyacct", false);
        save("bd_period", 401L, "number", "202401");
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

    /** A report of account 201 and material 301 in period 401, dividing by owner and warehouse. */
    static DynamicObject report(long id, Object... fields) {
        DynamicObject r = obj("cal_calculateoutrpt", id, "costaccount", 201L, "calorg", 101L, "period", 401L,
                "material", 301L, "dividebasis", 601L, "caldimension", 602L, "dividebasisvalue", "101_701",
                "caldimensionvalue", "55", "accounttype", "A", "matrix", false);
        for (int i = 0; i < fields.length; i += 2) {
            r.set((String) fields[i], fields[i + 1]);
        }
        return r;
    }

    static FormView openReport(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_calculateoutrpt");
        p.setPkId(pk);
        return Host.open(p);
    }
}
