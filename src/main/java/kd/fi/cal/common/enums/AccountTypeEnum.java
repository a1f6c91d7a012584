/*
 * Pairs each costing method with the one-letter code stored in accounttype and a fixed
 * description.
 */
package kd.fi.cal.common.enums;

/**
 * The costing method of a calc range (accounttype).
 */
public enum AccountTypeEnum {
    FIN_FOUT("A", "先进先出法"),
    ADD_AVERAGE("B", "月加权平均法"),
    MOVE_ADD_AVERAGE("C", "移动加权平均法"),
    STANDARDCOST("D", "标准成本法"),
    SPECIAL_ACCT("E", "个别计价法"),
    FIN_FOUT_PERIOD("F", "期间先进先出法"),
    MOVE_WEIGHTED_AVERAGE("G", "期间移动加权平均法");

    private final String value;
    private final String desc;

    AccountTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** The name in the current language, read each time it is shown. */
    public String getDesEveryTime() {
        // Returns the stored description, the same value getDesc gives.
        return desc;
    }
}
