// Stand-in of the platform's list of primary keys that a linked list shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
    public void addLinkQueryPkId(Object pk) {
        add(new LinkQueryPkId(pk));
    }
}
