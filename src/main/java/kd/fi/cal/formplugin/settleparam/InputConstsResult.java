/*
 * Carries a callback id, a description and a value from a constant or condition page back to
 * closedCallBack, where the id picks the grid to update.
 */
package kd.fi.cal.formplugin.settleparam;

public class InputConstsResult {

    private String closeCallBackId;
    private String constsDes;
    private String consts;

    public InputConstsResult(String closeCallBackId, Object constsDes, Object consts) {
        this.closeCallBackId = closeCallBackId;
        // String.valueOf turns a null argument into the text "null" rather than null.
        this.constsDes = String.valueOf(constsDes);
        this.consts = String.valueOf(consts);
    }

    /**
     * Leaves the callback id null until setCloseCallBackId is called.
     */
    public InputConstsResult(Object constsDes, Object consts) {
        this(null,constsDes,consts);
    }

    public String getConsts() {
        return consts;
    }

    public String getConstsDes() {
        return constsDes;
    }

    public void setCloseCallBackId(String closeCallBackId) {
        this.closeCallBackId = closeCallBackId;
    }

    public String getCloseCallBackId() {
        return closeCallBackId;
    }
}
