// Stand-in of the platform's collection of the ids a linked list shows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pk) {
        add(pk);
    }

    public List<Object> getPkIds() {
        return this;
    }
}
