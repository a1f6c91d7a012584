// Stand-in of the platform's operation result: success and whether the default message shows.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success = true;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
