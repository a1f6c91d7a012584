/*
 * Bundles the calc range a row falls in with that range's calc dimension and costing method. All
 * three are fixed at construction.
 */
package kd.fi.cal.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The calc range a row falls in, with the range's calc dimension and costing method.
 */
public class CalRangeInfo {
    private final DynamicObject calRange;
    private final DynamicObject calDimension;
    private final String accountType;

    public CalRangeInfo(DynamicObject calRange, DynamicObject calDimension, String accountType) {
        this.calRange = calRange;
        this.calDimension = calDimension;
        this.accountType = accountType;
    }

    public DynamicObject getCalRange() {
        return calRange;
    }

    public DynamicObject getCalDimension() {
        return calDimension;
    }

    public String getAccountType() {
        return accountType;
    }
}
