// Stand-in of the platform's parameter for the filter columns of an entity.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needAliasEmptyFieldProp = true;
    private boolean needFieldCompareType = true;
    private boolean needBasedataIdField = true;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setNeedAliasEmptyFieldProp(boolean need) {
        this.needAliasEmptyFieldProp = need;
    }

    public void setNeedFieldCompareType(boolean need) {
        this.needFieldCompareType = need;
    }

    public void setNeedBasedataIdField(boolean need) {
        this.needBasedataIdField = need;
    }
}
