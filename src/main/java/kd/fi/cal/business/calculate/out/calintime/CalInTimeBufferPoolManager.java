package kd.fi.cal.business.calculate.out.calintime;

/** TODO */
public class CalInTimeBufferPoolManager {

}
