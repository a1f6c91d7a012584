/*
 * Saves everything through the store first and opens the form only afterwards. After each
 * Host.setValue or doOperation, the model is read and printed, so each printed line shows the
 * form's state right after that step. The local save helper takes name/value pairs and saves one
 * object per call. The accounting system is saved once when created and again once its org rows
 * are added.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform's part once: puts an org, an accounting system, book types and two cost
 * accounts in the store, opens cal_bd_costaccount on a new account, picks the org, the system and
 * a book type as a user would, and prints what the form then shows.
 */
public class CostAccountExample {
    public static void main(String[] args) {
        // A row for org 0 applies to every org. It is written straight to t_cal_dbparam with an id
        // generated for that table, before any object is saved.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_cal_dbparam"), "accountrange_enable", "true", 0L});
        save("bos_org", 101L, "number", "HQ", "name", "Head office");
        save("bos_org", 102L, "number", "WH", "name", "Warehouse unit");
        DynamicObject sys = save("bd_accountingsys", 201L, "number", "SYS", "enable", "1", "status", "C");
        // Org 101 is the accounting org of both rows, so it covers itself and unit 102. The rows
        // sit only in memory until the system is saved again just below.
        for (long unit : new long[] {101L, 102L}) {
            DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
            row.set("bizacctorg", 101L);
            row.set("bizorg", unit);
        }
        SaveServiceHelper.save(new DynamicObject[] {sys});
        save("cal_bd_accounttype", 301L, "number", "ORG", "groupcosttype", "A");
        save("cal_bd_accounttype", 1976906326638655488L, "number", "CUM", "groupcosttype", "B");
        save("cal_bd_costaccount", 401L, "number", "CA-1", "calorg", 101L, "booktype", 301L, "enable", "1");
        save("cal_bd_costaccount", 402L, "number", "CA-2", "calorg", 101L, "booktype", 301L, "enable", "1");

        FormView view = Host.open("cal_bd_costaccount");
        // The org, the system and the book type are set in this order, as a user would pick them.
        // Each printed value is read right after the last of them changes.
        Host.setValue(view, "calorg", 101L);
        Host.setValue(view, "calsystem", 201L);
        Host.setValue(view, "booktype", 1976906326638655488L);
        // This is read before the book type is switched to 301, so the line shows the form's
        // reaction to the second book type alone.
        System.out.println("book type B on a leaf org -> accountcosttype = " + view.getModel().getValue("accountcosttype"));
        Host.setValue(view, "booktype", 301L);
        System.out.println("book type A -> accountcosttype = " + view.getModel().getValue("accountcosttype")
                + ", owner tab visible = " + view.isVisible("tabpageap1"));
        // loadcalsys fills orgentry from the system chosen above. The count printed comes from the
        // model, not from the store.
        Host.doOperation(view, "loadcalsys");
        System.out.println("owners loaded from the accounting system = " + view.getModel().getEntryRowCount("orgentry"));
        // Emptying orgentry means the save below runs on an account with no owner rows. Whatever
        // it reports ends up in getNotifications.
        view.getModel().deleteEntryData("orgentry");
        Host.doOperation(view, "save");
        System.out.println("notifications = " + view.getNotifications());
    }

    /**
     * Fields come as name/value pairs, with the name at the even index. An odd count throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException. The id is
     * set before the pairs. The saved object is returned so rows can be added to it and saved
     * again.
     */
    private static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
