package kd.fi.cal.common.helper;

/** TODO */
public class AcctGroupModelHelper {

}
