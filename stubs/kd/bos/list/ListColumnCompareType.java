// Stand-in of the platform's compare type of a list column.
package kd.bos.list;

import kd.bos.entity.filter.CompareType;

public class ListColumnCompareType extends CompareType {
    public ListColumnCompareType(String id) {
        super(id);
    }
}
