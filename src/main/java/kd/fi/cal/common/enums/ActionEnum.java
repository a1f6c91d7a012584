package kd.fi.cal.common.enums;

/**
 * The actions that the cost module's business service runs on business bills (actionname).
 */
public enum ActionEnum {
    AUDIT("audit"),
    UN_AUDIT("unaudit"),
    PUR_WRITEOFF("purwriteoff"),
    SALE_WRITEOFF("salewriteoff"),
    REESTIMATE("reestimate");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
