/*
 * Maps the two summing modes of the period-end balance report, DETAILED and HUAFENYIJU, to their
 * stored one-letter codes and display descriptions.
 */
package kd.fi.cal.common.enums;

/**
 * How the period-end balance report sums the balances (sumtype).
 */
public enum SumTypeEnum {
    DETAILED("A", "明细"),
    HUAFENYIJU("B", "按划分依据");

    private final String value;
    private final String desc;

    SumTypeEnum(String value, String desc) {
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
