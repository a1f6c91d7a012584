/*
 * A dataset filter that tests one joined field per row.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * After the cost records were joined with the split outsourced records that descend from them
 * (entry.ancestorentryid), keeps the records that have none: their cost follows the split.
 */
public class ExpBillCostFilterFunction extends FilterFunction {

    @Override
    public boolean test(Row row) {
        Object ancestor = row.get("entry.ancestorentryid");
        // The value's text is parsed as a long, so 0 and "0" both count as no descendant, just as
        // null does.
        return ancestor == null || Long.valueOf(0L).equals(Long.valueOf(ancestor.toString()));
    }
}
