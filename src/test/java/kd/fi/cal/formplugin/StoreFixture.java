package kd.fi.cal.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the tests of every folder share: an empty store and H2 before each test, and ways to put
 * objects and parameter rows in them and to open a bill or a list through the Host. The folder
 * fixtures extend it with their own data.
 */
public abstract class StoreFixture {
    /** The one settings object (cal_setting) of the module. */
    public static final long SETTING_ID = 683799445774680063L;

    @BeforeEach
    protected void clearStore() {
        Store.clear();
        DB.reset();
    }

    public static DynamicObject obj(String entity, Object id, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        return set(o, fields);
    }

    public static DynamicObject set(DynamicObject o, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(String entity, Object id, Object... fields) {
        DynamicObject o = obj(entity, id, fields);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Saves the object with one more row of the fields in the entry (a period control row, an accounting pair...). */
    public static DynamicObject saveWith(DynamicObject o, String entry, Object... rowFields) {
        set(o.getDynamicObjectCollection(entry).addNew(), rowFields);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A row of t_cal_dbparam for the org (0: all orgs). */
    public static void param(String key, long orgId, String value) {
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_cal_dbparam"), key, value, orgId});
    }

    public static void param(String key, String value) {
        param(key, 0L, value);
    }

    public static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** The bill form on the object of that key (a new one for null). */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return Host.open(p);
    }

    public static ListView openList(String billFormId, Object... customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        for (int i = 0; i < customParams.length; i += 2) {
            p.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) Host.open(p);
    }

    /** The ids of the entity's rows that the filters (an F7's or a list's) let through, as the list shows them. */
    public static List<Long> ids(String entity, List<QFilter> filters) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.getListFilterParameter().getQFilters().addAll(filters);
        return Host.listRows(p);
    }
}
