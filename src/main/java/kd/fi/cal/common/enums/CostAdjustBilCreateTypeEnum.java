/*
 * Pairs each creation type with its one-letter stored code and a display description. E and F are
 * the types the balance exception query selects adjustment bills by.
 */
package kd.fi.cal.common.enums;

/**
 * How a cost adjustment bill was created (createtype).
 */
public enum CostAdjustBilCreateTypeEnum {
    HAND("A", "手工新增"),
    HAND_IMPORT("B", "手工引入"),
    STAND_CHANGE("C", "标准成本变更"),
    SALE_WF("D", "销售核销"),
    END_BAL_BILL("E", "期末余额出单"),
    CAL_OUT_TAILING("F", "出库核算尾差"),
    FEE_SHARE("G", "费用分摊");

    private final String value;
    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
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
