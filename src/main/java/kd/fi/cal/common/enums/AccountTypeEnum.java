package kd.fi.cal.common.enums;

/**
 * The costing method of a calc range (accounttype).
 */
public enum AccountTypeEnum {
    STANDARDCOST("D", "标准成本法"),
    ADD_AVERAGE("B", "加权平均法"),
    SPECIAL_ACCT("E", "个别计价法");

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
}
