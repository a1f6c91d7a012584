// Stand-in of the platform's parameter of a filter column listing: the entity type and switches.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /**
     * The switches are ignored in this stub, so they never change the columns listed; the platform
     * uses them to shape those columns.
     */
    public void setNeedAliasEmptyFieldProp(boolean need) {
    }

    public void setNeedFieldCompareType(boolean need) {
    }

    public void setNeedBasedataIdField(boolean need) {
    }
}
