// Stand-in of the platform's kinds of background task of the management accounting thread pool.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_EXCECOSTSUMMARY
}
