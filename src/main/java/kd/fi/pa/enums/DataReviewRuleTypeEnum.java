package kd.fi.pa.enums;

/**
 * 数据溯源规则类型: the handle type of a rule step (cardhandletype) and of its rule log (rule_type).
 */
public enum DataReviewRuleTypeEnum {

    /**
     * These are the same codes as RuleTypeEnum, A and B, because both read the handle type values;
     * a new code goes into both.
     */
    DERIVATION("A"),
    SHARE("B");

    private final String code;

    DataReviewRuleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of that code; null for an empty or unknown one. */
    public static DataReviewRuleTypeEnum getEnumByCode(String code) {
        for (DataReviewRuleTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
