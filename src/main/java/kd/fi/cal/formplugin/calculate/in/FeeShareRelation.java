/*
 * Carries the current pair through a share. The payable entry is fixed at construction. The cost
 * record entry is replaced by FeeShareAlgorithm before each entry's bill is built. Both parents
 * are read from the entries on every call rather than stored.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One pair of a fee share: the payable entry (main bill, with its payable as parent) and the cost
 * record entry it is being shared onto (assist bill, with its cost record as parent).
 */
public class FeeShareRelation {
    private final DynamicObject mainBill;
    private DynamicObject asstBill;

    public FeeShareRelation(DynamicObject mainBill) {
        this.mainBill = mainBill;
    }

    public DynamicObject getMainBill() {
        return mainBill;
    }

    public DynamicObject getMainParentObj() {
        return (DynamicObject) mainBill.getParent();
    }

    public DynamicObject getAsstBill() {
        return asstBill;
    }

    public void setAsstBill(DynamicObject asstBill) {
        this.asstBill = asstBill;
    }

    public DynamicObject getAsstParentObj() {
        // Null until a cost record entry has been set.
        return asstBill == null ? null : (DynamicObject) asstBill.getParent();
    }
}
