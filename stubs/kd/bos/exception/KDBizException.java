// Stand-in of the platform's business exception: a message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause.getMessage());
        initCause(cause);
    }
}
