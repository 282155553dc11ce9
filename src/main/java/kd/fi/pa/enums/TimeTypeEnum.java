package kd.fi.pa.enums;

/**
 * 时间类型: whether a model's time dimension is kept by period or by date.
 */
public enum TimeTypeEnum {

    /**
     * The codes are stored as text, so compare with getCode(), not with the constant name.
     */
    PERIOD("1"),
    DATE("2");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
