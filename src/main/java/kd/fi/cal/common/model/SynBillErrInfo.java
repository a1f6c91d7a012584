/*
 * Immutable: the message is fixed by the constructor and only read back.
 */
package kd.fi.cal.common.model;

/**
 * Why a bill could not be handled.
 */
public class SynBillErrInfo {
    private final String errorMsg;

    public SynBillErrInfo(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
