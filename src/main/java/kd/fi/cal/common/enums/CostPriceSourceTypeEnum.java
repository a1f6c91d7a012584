/*
 * Holds two unit-cost source codes, both marked as designated. It also builds the comma-separated
 * source list and the SQL statement that writes that list, together with the designated mark, onto
 * one cost record entry.
 */
package kd.fi.cal.common.enums;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sources of a cost record entry's unit cost (costpricesource): a comma-separated list of
 * source values, and whether the price was designated by hand.
 */
public enum CostPriceSourceTypeEnum {
    CALCULATE_IN_SPECIFICATION("5", true),
    EXP_BILL_SPECIFICATION("6", true);

    private final String value;
    private final boolean designated;

    CostPriceSourceTypeEnum(String value, boolean designated) {
        this.value = value;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    public boolean getDesignated() {
        return designated;
    }

    /** The old list of sources with the new one added (once). */
    public static String getCostPriceSourceValue(String oldValue, String newValue) {
        // A LinkedHashSet keeps the old order and drops repeats. Old "5,6" plus "5" gives "5,6",
        // and old null plus "6" gives "6".
        Set<String> values = new LinkedHashSet<>();
        if (oldValue != null && !oldValue.trim().isEmpty()) {
            // Pieces are not trimmed, so an old value of "5, 6" yields "5" and " 6", and " 6" is
            // treated as a different value from "6".
            values.addAll(Arrays.asList(oldValue.split(",")));
        }
        values.add(newValue);
        return String.join(",", values);
    }

    /** Sets the sources and the designated mark of one entry; parameters: sources, designated, entry id. */
    public static String getCostpriceSourceSql() {
        return "UPDATE t_cal_calcostrecordentry SET fcostpricesource = ?, fisdesignated = ? WHERE fentryid = ?";
    }
}
