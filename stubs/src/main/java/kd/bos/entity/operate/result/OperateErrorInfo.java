// Stand-in for the platform's operation error: the message of one failed check.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
