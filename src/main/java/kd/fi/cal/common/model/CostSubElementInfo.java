package kd.fi.cal.common.model;

/** TODO */
public class CostSubElementInfo {

}
