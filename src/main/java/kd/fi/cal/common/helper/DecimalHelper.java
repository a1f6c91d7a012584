/*
 * Maps a possibly null BigDecimal to zero so that it can enter arithmetic.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

public class DecimalHelper {

    /**
     * The value, or zero for null.
     */
    public static BigDecimal getNotNullDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
