// Stand-in for the platform's business exception: its message is what the user is shown.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    /** The message is the error code's message, formatted with args when there are any. */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args),
                cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
