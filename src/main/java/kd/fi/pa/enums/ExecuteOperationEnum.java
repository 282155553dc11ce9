package kd.fi.pa.enums;

/**
 * 执行方式: the value of a data-extraction parameter's operation.
 */
public enum ExecuteOperationEnum {

    FETCH_DATA("1"),
    RULE_EXECUTE("2");

    private final String code;

    ExecuteOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The operation of that code; null for an empty or unknown one. */
    public static ExecuteOperationEnum getExecuteOperationEnum(String code) {
        // Any value but "1" or "2" gives null, and a switch on a null enum throws
        // NullPointerException, so check the result first.
        for (ExecuteOperationEnum operation : values()) {
            if (operation.code.equals(code)) {
                return operation;
            }
        }
        return null;
    }
}
