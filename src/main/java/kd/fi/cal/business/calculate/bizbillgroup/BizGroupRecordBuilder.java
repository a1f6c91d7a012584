package kd.fi.cal.business.calculate.bizbillgroup;

/** TODO */
public class BizGroupRecordBuilder {

}
