package kd.fi.pa.enums;

/**
 * 执行模式: the value of an execution log's execution_mode: execute is a run of business rules,
 * writeOff the write-off of their results, adjust the run of data adjustment bills.
 */
public enum ExecutionModeEnum {

    /**
     * Constant names are lowercase, so valueOf needs "writeOff", not "WRITEOFF"; execution_mode
     * stores the number as text.
     */
    execute(0),
    writeOff(1),
    adjust(2);

    private final int code;

    ExecutionModeEnum(int code) {
        this.code = code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
