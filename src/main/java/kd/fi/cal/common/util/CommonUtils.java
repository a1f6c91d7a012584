package kd.fi.cal.common.util;

/** TODO */
public class CommonUtils {

}
