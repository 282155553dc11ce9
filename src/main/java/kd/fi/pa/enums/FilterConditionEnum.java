package kd.fi.pa.enums;

/**
 * 维度过滤条件: the value of a sender or receiver row's condition (combofield, comboreceive):
 * 包含 and 不包含 take values, 全部, 为空 and 不为空 take none.
 */
public enum FilterConditionEnum {

    IN("A"),
    NOT_IN("B"),
    ALL("C"),
    IS_NULL("D"),
    IS_NOTNULL("E");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The condition of that code; null for an empty or unknown one. */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        // The match is exact and case-sensitive, so lowercase "a" is unknown. An unknown or null
        // condition gives null, not ALL.
        for (FilterConditionEnum condition : values()) {
            if (condition.code.equals(code)) {
                return condition;
            }
        }
        return null;
    }
}
