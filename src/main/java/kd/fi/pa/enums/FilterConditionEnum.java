package kd.fi.pa.enums;

/**
 * 维度过滤条件: the value of a sender or receiver row's condition (combofield).
 */
public enum FilterConditionEnum {

    ALL("1"),
    IS_NULL("4"),
    IS_NOTNULL("5");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
