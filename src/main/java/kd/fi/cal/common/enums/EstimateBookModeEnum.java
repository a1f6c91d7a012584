/*
 * Maps the three estimate booking modes of an org to the one-letter codes its parameters store.
 * Each mode has a display description, but getValue returns the code, which is what gets compared.
 */
package kd.fi.cal.common.enums;

/**
 * An org's estimate booking mode in the supply chain / finance parameters.
 */
public enum EstimateBookModeEnum {
    INVENTORY("A", "存货暂估"),
    ESTIMATE_AP("B", "暂估应付"),
    INVENTORY_ESTIMATE_AP("C", "存货暂估+暂估应付");

    private final String value;
    private final String desc;

    EstimateBookModeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
