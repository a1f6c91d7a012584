// Stand-in of the platform's background task types of the cost module.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_CALCULATEINGETPRICE, CAL_CALCULATEINQUERY, CAL_EXPBILLCOST, CAL_EXCECOSTSUMMARY, CAL_BAL_RECAL;
}
