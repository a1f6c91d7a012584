// Stand-in of the platform's business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private ErrorCode errorCode;
    private Object[] args = new Object[0];

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause.getMessage());
        initCause(cause);
        this.errorCode = code;
        this.args = args;
    }

    /** An error of that code; its arguments travel with it to the catcher. */
    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
        this.errorCode = code;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
