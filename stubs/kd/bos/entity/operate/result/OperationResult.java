// Stand-in of the platform's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success = true;

    public boolean isSuccess() {
        return success;
    }
}
