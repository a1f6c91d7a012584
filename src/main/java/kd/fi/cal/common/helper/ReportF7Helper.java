/*
 * Supplies report F7 pickers with the warehouse ids allowed for the chosen storage orgs and with a
 * filter narrowing the material list; with no orgs chosen, the warehouse lookup takes the
 * accounting org's units from OrgHelper.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The F7 lists of the report forms.
 */
public class ReportF7Helper {

    /**
     * The warehouses (bd_warehouse, by their org) of the chosen storage orgs (a multi-select of
     * fbasedataid rows), or else of all storage orgs of the accounting org.
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObject calOrg) {
        Set<Object> orgIds = new HashSet<>(16);
        if (storageOrgs != null) {
            for (DynamicObject row : storageOrgs) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                // A multi-select row carries the org in fbasedataid; when that is null the row's
                // own key is taken instead.
                orgIds.add(org != null ? org.getPkValue() : row.getPkValue());
            }
        }
        // The fallback runs only when no org was collected, so a chosen set is never widened.
        if (orgIds.isEmpty() && calOrg != null) {
            orgIds.addAll(OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id")));
        }
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", new QFilter("org", "in", orgIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The material list shows the enabled, audited materials only.
     */
    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
        // The condition is added to the list's existing filters, so it narrows them further.
        p.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1").and("status", "=", "C"));
    }
}
