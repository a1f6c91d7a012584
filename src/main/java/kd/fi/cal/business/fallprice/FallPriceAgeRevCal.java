/*
 * Reverses a bill's provision rows that have no expiry bracket, oldest age bracket first, by
 * reusing the expiry-date step's quantity calculation and row reversal on that subset of rows; the
 * bills are changed in place and returned.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Plain stand-in: reversal by stock age: what the expiry-date step left of the quantity that has left stock
 * reverses the provision rows without an expiry bracket, oldest stock-age bracket first
 * (invagefrom, highest first).
 */
public class FallPriceAgeRevCal implements IFallPriceRevCal {
    private final ExtendedDataEntity[] entities;

    public FallPriceAgeRevCal(ExtendedDataEntity[] entities) {
        this.entities = entities;
    }

    public ExtendedDataEntity[] calculate() {
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (!FallPriceExpiryDateRevCal.hasExpiryBracket(row)) {
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing((DynamicObject row) -> row.getBigDecimal("invagefrom")).reversed());
            // leftToReverse is computed again here, so the revbaseqty already written on this bill
            // by the expiry-date step is taken off, and only the rest reaches these rows.
            FallPriceExpiryDateRevCal.reverse(rows, FallPriceExpiryDateRevCal.leftToReverse(bill));
        }
        return entities;
    }
}
