package kd.fi.cal.business.fallprice;

/** TODO */
public class DealCalRangeFunction {

}
