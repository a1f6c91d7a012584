// Stand-in of the platform's compare types of a filter: the id each one is known by.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    /**
     * Only one compare type exists in this stub; the platform's enum has many more.
     */
    EQUAL("=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
