// Stand-in of the platform's operation message of one object.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
