// Stand-in of the platform's compare type offered by a list column's filter.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
