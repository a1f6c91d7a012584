/*
 * Maps each costing status to its stored one-letter code: UNCAL A, SUCCESS B, ERROR C.
 */
package kd.fi.cal.common.enums;

/**
 * The costing status of a cost record entry (ecalstatus).
 */
public enum CalStatusEnum {
    UNCAL("A"),
    SUCCESS("B"),
    ERROR("C");

    private final String value;

    CalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
