package kd.fi.pa.enums;

/**
 * 执行模式: the value of an execution log's execution_mode; adjust is the run of data adjustment
 * bills.
 */
public enum ExecutionModeEnum {

    adjust(2);

    private final int code;

    ExecutionModeEnum(int code) {
        this.code = code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
