package kd.fi.pa.enums;

/**
 * 冲销类型: a batch write-off clears every rule result of an org and period; a single-rule
 * write-off clears one rule of an execution log and the rules run after it.
 */
public enum WriteOffTypeEnum {

    /**
     * ExecutionLogDTO keeps writeOffType as this code; SINGLE_RULE goes together with its
     * editLogId and rule ids.
     */
    BATCH("1"),
    SINGLE_RULE("2");

    private final String code;

    WriteOffTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
