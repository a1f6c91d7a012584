/*
 * Reads the current unit cost of each given split entry, then loads every split-created record
 * whose entries point back at one of them. It reprices those entries and saves the records one by
 * one.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives the records split from a cost record (split-created records whose entry's ancestorentryid
 * is the split entry) the unit cost that the split entry now holds: each child's cost is that unit
 * cost times its quantity.
 */
public class ChildBillCostUpdateHelper {
    private final Map<String, Long[]> costTypeMaterialElements;
    private final Long[] defaultElements;
    private final boolean detail;

    public ChildBillCostUpdateHelper(Map<String, Long[]> costTypeMaterialElements, Long[] defaultElements, Boolean detail) {
        this.costTypeMaterialElements = costTypeMaterialElements;
        this.defaultElements = defaultElements;
        // A null detail argument counts as false.
        this.detail = Boolean.TRUE.equals(detail);
    }

    public void updateChildBillCost(Set<Long> splitEntryIds) {
        updateChildBillCost(splitEntryIds, null);
    }

    /**
     * When costSrc is not null, it is also written to every repriced entry; the one-argument form
     * leaves costsrc untouched.
     */
    public void updateChildBillCost(Set<Long> splitEntryIds, String costSrc) {
        Map<Long, BigDecimal> unitCosts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.unitactualcost", new QFilter("entry.id", "in", splitEntryIds).toArray())) {
            unitCosts.put(row.getLong("entry.id"), row.getBigDecimal("entry.unitactualcost"));
        }
        QFilter children = new QFilter("issplitcreate", "=", Boolean.TRUE).and("entry.ancestorentryid", "in", splitEntryIds);
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord", "entry", children.toArray())) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Entries of a loaded record that point at an entry outside the given set find no
                // unit cost and stay unchanged.
                BigDecimal unit = unitCosts.get(entry.getLong("ancestorentryid"));
                if (unit != null) {
                    entry.set("unitactualcost", unit);
                    // Example: unit cost 2.5 and base quantity 3 give actual cost 7.5000000000,
                    // rounded half-up at ten decimals.
                    entry.set("actualcost", unit.multiply(entry.getBigDecimal("baseqty")).setScale(10, RoundingMode.HALF_UP));
                    if (costSrc != null) {
                        entry.set("costsrc", costSrc);
                    }
                }
            }
            // Each record is saved on its own, after all of its entries are set.
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
