package kd.fi.cal.common.log;

/** TODO */
public class CalLogInfo {

}
