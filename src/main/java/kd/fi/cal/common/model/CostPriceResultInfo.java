/*
 * Holds what a price lookup found for one cost record entry. Unit costs sit in two maps, one keyed
 * by entry field and one keyed by cost sub-element id. Both maps start empty, so a lookup that
 * finds nothing still leaves both non-null.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The price found for one cost record entry: entry-level unit costs by field (unitactualcost, ...)
 * and unit costs by cost sub-element id.
 */
public class CostPriceResultInfo {
    /**
     * Values are plain Objects keyed by the entry's field name, so readers cast to the field's
     * type.
     */
    private Map<String, Object> entryUnitcostMap = new HashMap<>();
    /**
     * Unit cost per cost sub-element id.
     */
    private Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>();

    public Map<String, Object> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    public void setEntryUnitcostMap(Map<String, Object> entryUnitcostMap) {
        this.entryUnitcostMap = entryUnitcostMap;
    }

    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    public void setCostSubElementUnitcostMap(Map<Long, BigDecimal> costSubElementUnitcostMap) {
        this.costSubElementUnitcostMap = costSubElementUnitcostMap;
    }
}
