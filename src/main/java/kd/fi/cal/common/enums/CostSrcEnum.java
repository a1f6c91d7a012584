/*
 * Maps each cost source, CALCULATEIN or EXPBILL, to the one-letter code that the COSTSRC task
 * parameter holds.
 */
package kd.fi.cal.common.enums;

/**
 * Where the costs of a cost record update come from (the task parameter COSTSRC).
 */
public enum CostSrcEnum {
    CALCULATEIN("A"),
    EXPBILL("B");

    private final String value;

    CostSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
