/*
 * Seeds the store before every base/ scenario: orgs 101-104, three book types keyed by group cost
 * type, and accounting system 201 in which org 101 is the accounting org for units 101-103.
 * account() and openAccount() build cost accounts on top of this data.
 */
package kd.fi.cal.formplugin.base;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Data the base/ tests put in the store: calc org 101 accounting for units 101-103 in system 201,
 * book types A (301), B (BOOK_B) and C (302).
 */
abstract class BaseFixture extends StoreFixture {
    static final long BOOK_B = 1976906326638655488L;

    @BeforeEach
    void emptyStore() {
        // Drops the new-bill flag from the app cache, so a flag set in one scenario is not seen by
        // the next; CostAccountPluginTest checks this key.
        AppCache.get("cal").remove("1_costaccount_new_bar");
        // Org 104 is saved but kept out of system 201; it serves as a profit center and as an
        // extra org in the selection lists.
        for (long id = 101; id <= 104; id++) {
            save("bos_org", id, "number", "org" + id, "name", "org" + id);
        }
        save("cal_bd_accounttype", 301L, "groupcosttype", "A");
        save("cal_bd_accounttype", BOOK_B, "groupcosttype", "B");
        save("cal_bd_accounttype", 302L, "groupcosttype", "C");
        // Enable "1" and status "C" mark the system as enabled and audited, so it shows up in
        // selection lists.
        DynamicObject sys = obj("bd_accountingsys", 201L, "enable", "1", "status", "C");
        for (long unit = 101; unit <= 103; unit++) {
            DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
            row.set("bizacctorg", 101L);
            row.set("bizorg", unit);
        }
        SaveServiceHelper.save(new DynamicObject[] {sys});
    }

    /** A saved account of org 101 in system 201 with the book type and owner rows. */
    static DynamicObject account(long id, long bookType, String enable, long... owners) {
        DynamicObject a = obj("cal_bd_costaccount", id, "number", "CA" + id, "calorg", 101L, "calsystem", 201L,
                "booktype", bookType, "status", "C", "enable", enable);
        // Each owner argument becomes one orgentry row; with no owners the account has an empty
        // owner range.
        for (long owner : owners) {
            a.getDynamicObjectCollection("orgentry").addNew().set("org", owner);
        }
        SaveServiceHelper.save(new DynamicObject[] {a});
        return a;
    }

    static FormView openAccount(Object pk) {
        return openBill("cal_bd_costaccount", pk);
    }
}
