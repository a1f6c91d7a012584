/*
 * Holds only the main rows that found at least one match, in the order the algorithm met them. The
 * getter hands out the live map itself, so callers read and change the same instance.
 */
package kd.fi.cal.business.matchrule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a match rule found: for each main bill entry row, the other side's entry rows that match it.
 */
public class MatchResult {
    private final Map<DynamicObject, List<DynamicObject>> resultmap = new LinkedHashMap<>();

    public Map<DynamicObject, List<DynamicObject>> getResultmap() {
        return resultmap;
    }
}
