package kd.fi.cal.business.balance;

/** TODO */
public class BalanceCalculator {

}
