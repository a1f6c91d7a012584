// Stand-in of the platform's operation result: success (no error met), the errors of the objects
// that failed, and whether the default message shows.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean showMessage = true;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errors) {
            sb.append(sb.length() > 0 ? ";" : "").append(info.getMessage());
        }
        return sb.toString();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pk, String message) {
        errors.add(new OperateInfo(pk, message));
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
