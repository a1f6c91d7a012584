/*
 * Gives each data check result status its stored one-letter code: A for error, B for warning, C
 * for repaired.
 */
package kd.fi.cal.business.datacheck;

/**
 * The status of a data check result entry: an error, a warning, or repaired.
 */
public enum ResultStatus {
    ERROR("A"),
    WARNING("B"),
    REPAIRED("C");

    private final String value;

    ResultStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
