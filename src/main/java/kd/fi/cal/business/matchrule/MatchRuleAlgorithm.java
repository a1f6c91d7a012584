package kd.fi.cal.business.matchrule;

/** TODO */
public class MatchRuleAlgorithm {

}
