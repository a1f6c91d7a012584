/*
 * Each action's value is the upper-case code passed as the action name; UN_AUDIT's code, UNAUDIT,
 * has no underscore.
 */
package kd.fi.cal.common.enums;

/**
 * The actions the cost accounting service (CalBizService) runs on source bills.
 */
public enum ActionEnum {
    AUDIT("AUDIT"),
    UN_AUDIT("UNAUDIT"),
    PUR_WRITEOFF("PURWRITEOFF"),
    SALE_WRITEOFF("SALEWRITEOFF"),
    REESTIMATE("REESTIMATE");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
