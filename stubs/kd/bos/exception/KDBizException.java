// Stand-in of the platform's business exception: a message shown to the user, with its error code
// and arguments.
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
