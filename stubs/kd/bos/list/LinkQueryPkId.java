// Stand-in of the platform's linked row: the primary key of a row a linked list opens with.
package kd.bos.list;

public class LinkQueryPkId {
    private final Object pkId;

    public LinkQueryPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
