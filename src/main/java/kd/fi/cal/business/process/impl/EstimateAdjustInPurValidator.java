package kd.fi.cal.business.process.impl;

/** TODO */
public class EstimateAdjustInPurValidator {

}
