package kd.fi.cal.business.balance;

/** TODO */
public enum BalanceSourceEnum {
    ;
}
