// Stand-in of the platform's business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private ErrorCode errorCode;
    private Object[] args = new Object[0];

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
