// Stand-in for the platform's error codes: a report query failed (its message the text given).
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");
}
