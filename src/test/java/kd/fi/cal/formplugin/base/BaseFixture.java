package kd.fi.cal.formplugin.base;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data the base/ tests put in the store: calc org 101 accounting for units 101-103 in system 201,
 * book types A (301), B (BOOK_B) and C (302).
 */
abstract class BaseFixture {
    static final long BOOK_B = 1976906326638655488L;

    @BeforeEach
    void emptyStore() {
        Store.clear();
        DB.reset();
        AppCache.get("cal").remove("1_costaccount_new_bar");
        for (long id = 101; id <= 104; id++) {
            save("bos_org", id, "number", "org" + id, "name", "org" + id);
        }
        save("cal_bd_accounttype", 301L, "groupcosttype", "A");
        save("cal_bd_accounttype", BOOK_B, "groupcosttype", "B");
        save("cal_bd_accounttype", 302L, "groupcosttype", "C");
        DynamicObject sys = obj("bd_accountingsys", 201L, "enable", "1", "status", "C");
        for (long unit = 101; unit <= 103; unit++) {
            DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
            row.set("bizacctorg", 101L);
            row.set("bizorg", unit);
        }
        SaveServiceHelper.save(new DynamicObject[] {sys});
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

    static void param(String key, long orgId, String value) {
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_cal_dbparam"), key, value, orgId});
    }

    /** A saved account of org 101 in system 201 with the book type and owner rows. */
    static DynamicObject account(long id, long bookType, String enable, long... owners) {
        DynamicObject a = obj("cal_bd_costaccount", id, "number", "CA" + id, "calorg", 101L, "calsystem", 201L,
                "booktype", bookType, "status", "C", "enable", enable);
        for (long owner : owners) {
            a.getDynamicObjectCollection("orgentry").addNew().set("org", owner);
        }
        SaveServiceHelper.save(new DynamicObject[] {a});
        return a;
    }

    static FormView openAccount(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_bd_costaccount");
        p.setPkId(pk);
        return Host.open(p);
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
