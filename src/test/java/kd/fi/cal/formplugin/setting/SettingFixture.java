package kd.fi.cal.formplugin.setting;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** An empty store and H2 for each setting/ test, and ways to put rows in them. */
abstract class SettingFixture {
    static final long SETTING_ID = 683799445774680063L;

    @BeforeEach
    void emptyStore() {
        Store.clear();
        DB.reset();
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

    static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static void param(String key, String value) {
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (?, ?, ?, 0)",
                new Object[] {DB.genLongId("t_cal_dbparam"), key, value});
    }
}
