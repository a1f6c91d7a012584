/*
 * Names the step that triggers a balance update. getValue returns the lower-case code that
 * BalanceOpInvoker puts into the flag it returns.
 */
package kd.fi.cal.business.balance;

/**
 * Which step asks for a balance update from cost records.
 */
public enum BalanceSourceEnum {
    CAL_INCOST("calincost"),
    DEAL_ABNORMAL_COST("dealabnormalcost"),
    FEE_DIVIDE("feedivide");

    private final String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
