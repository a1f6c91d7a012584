package kd.fi.cal.business.helper;

/** TODO */
public class CalHugeInQueryHelper {

}
