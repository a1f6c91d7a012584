/*
 * A column filter for the dimension picker: a property is offered only when its name is in the
 * allowed set and not in the used set.
 */
package kd.fi.cal.formplugin.settleparam.strategy;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;

/**
 * Which cost record fields the dimension picker offers: those named in includeFields, except the
 * names already used (excludeNames).
 */
public class CalCostRecordStrategy implements IColsSelectStrategy {

    private final Set<String> excludeNames;
    private final Set<String> includeFields;

    public CalCostRecordStrategy(Set<String> excludeNames, Set<String> includeFields) {
        this.excludeNames = excludeNames;
        this.includeFields = includeFields;
    }

    @Override
    public boolean accept(IDataEntityProperty property) {
        String name = property.getName();
        // Both checks are exact, case-sensitive name matches on the caller's sets, which are held
        // by reference. For example, includeFields {material, lot} with excludeNames {lot} accepts
        // only material.
        return includeFields.contains(name) && !excludeNames.contains(name);
    }
}
