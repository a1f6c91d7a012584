/*
 * Classifies a price object code as inbound only when it is exactly A, B or C; any other code,
 * including null or a lower-case a, counts as outbound.
 */
package kd.fi.cal.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The price objects of a cost price scheme. Inbound ones (A inbound calculation, B expense bill
 * cost, C a bill of the calculation rules) take their price into the inbound cost (destination
 * price ys-cal-003); the others price an outbound cost.
 */
public class PriceObjectConstants {
    private static final Set<String> IN_PRICE_OBJECTS = new HashSet<>(Arrays.asList("A", "B", "C"));

    public static boolean checkInPriceObject(String priceObject) {
        return IN_PRICE_OBJECTS.contains(priceObject);
    }
}
