package kd.fi.pa.enums;

/**
 * 业务规则步骤处理类型: the value of a rule step's handle type.
 */
public enum RuleTypeEnum {

    /**
     * These are the same codes as DataReviewRuleTypeEnum. BusinessStepSummaryItemDTO keeps the
     * enum, and the stored handle type keeps the code.
     */
    DERIVATION("A"),
    ALLOCATION("B");

    private final String code;

    RuleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of that code; null for an empty or unknown one. */
    public static RuleTypeEnum getEnum(String code) {
        for (RuleTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
