package kd.fi.pa.enums;

/**
 * 维度类型: the value of a dimension's dimensiontype field.
 */
public enum DimensionTypeEnum {

    DATABASE(1),
    ASSISTANTDATA(2),
    DATE(5),
    OTHER(6);

    private final int code;

    DimensionTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The code as the dimensiontype field stores it. */
    public String getTypeString() {
        return String.valueOf(code);
    }
}
