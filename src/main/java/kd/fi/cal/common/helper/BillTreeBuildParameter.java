/*
 * Carries the inputs for building a field tree of one entity. The entity type is fixed at
 * construction, and the primary key switch starts false and may be set afterwards.
 */
package kd.fi.cal.common.helper;

import kd.bos.entity.MainEntityType;

/**
 * What a field tree of an entity is built from: the entity type and whether the primary key
 * field is a node too.
 */
public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
