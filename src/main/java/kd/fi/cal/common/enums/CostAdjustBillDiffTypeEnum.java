/*
 * Maps each difference kind of a cost adjustment bill to the one-letter code that is stored for
 * it, along with a display description.
 */
package kd.fi.cal.common.enums;

/**
 * The difference kind of a cost adjustment bill (difftype).
 */
public enum CostAdjustBillDiffTypeEnum {
    ACT_COST("A", "实际成本差异"),
    STAND_CHANGE_DIFF("B", "标准成本变更差异");

    private final String value;
    private final String desc;

    CostAdjustBillDiffTypeEnum(String value, String desc) {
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
