// Stand-in of the platform's linked rows of a list.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
    private static final long serialVersionUID = 1L;
}
