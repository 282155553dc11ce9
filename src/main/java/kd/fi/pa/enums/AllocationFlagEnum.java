package kd.fi.pa.enums;

/**
 * 分摊标识方式: the value of a share flag row's f_flagtype: a given value (指定标识值) or the
 * sender's dimension value (分摊发送方).
 */
public enum AllocationFlagEnum {

    /**
     * The codes are what f_flagtype stores; renaming a constant is harmless, but changing a code
     * is not.
     */
    VALUE("1"),
    SENDER("2");

    private final String code;

    AllocationFlagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
