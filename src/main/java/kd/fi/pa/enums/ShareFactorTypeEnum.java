package kd.fi.pa.enums;

/**
 * 分摊因子类型: the value of a share factor's factortype.
 */
public enum ShareFactorTypeEnum {

    /**
     * A factor of any other factortype reads no period column on import.
     */
    PERIOD("0");

    private final String code;

    ShareFactorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
