package kd.fi.cal.business.matchrule;

/** TODO */
public class MatchResult {

}
