package kd.fi.cal.business.costprice;

/** TODO */
public class CostPrice4Others {

}
