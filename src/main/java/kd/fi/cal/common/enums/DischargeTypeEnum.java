/*
 * Maps the three ways of discharging purchase estimates to one-letter codes. The same code is kept
 * both in the org's app parameter and on a cost record, and each way has a display description.
 */
package kd.fi.cal.common.enums;

/**
 * How an org discharges purchase estimates (app parameter dischargetype, and a cost record's dischargetype).
 */
public enum DischargeTypeEnum {
    UNCLEAR("A", "不冲回"),
    BILLCOMECLEAR("B", "单到冲回"),
    BEGINPERIODCLEAR("C", "期初冲回");

    private final String value;
    private final String desc;

    DischargeTypeEnum(String value, String desc) {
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
