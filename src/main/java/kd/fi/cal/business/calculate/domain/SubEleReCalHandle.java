/*
 * Resets each chosen entry row's actualcost to the sum of its sub-element rows' actualcost, as the
 * row callback of the bill recalculation. A row with no sub-element rows gets zero, and sub rows
 * of 10.5 and 4 give 14.5.
 */
package kd.fi.cal.business.calculate.domain;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plain stand-in of the sub-element update: each chosen entry row's cost (actualcost) becomes
 * again the sum of its sub-element rows (subentryentity: actualcost).
 */
public class SubEleReCalHandle extends BillReCalHandle {
    void reCal(DynamicObject bill, DynamicObject row) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
            sum = sum.add(sub.getBigDecimal("actualcost"));
        }
        row.set("actualcost", sum);
    }
}
