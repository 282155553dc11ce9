package kd.fi.pa.enums;

/**
 * 执行方式: the value of an execution log's execution_type; manual is a run the user starts.
 */
public enum ExecutionTypeEnum {

    /**
     * Stored as the text "1"; ExecutionLogDTO keeps executionType as that String.
     */
    MANUAL("1");

    private final String code;

    ExecutionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
