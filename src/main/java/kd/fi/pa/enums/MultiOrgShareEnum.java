package kd.fi.pa.enums;

/**
 * 是否跨组织分摊: the value of a share rule's multiorgshare; YES when a receiver row uses the
 * model's organization dimension.
 */
public enum MultiOrgShareEnum {

    /**
     * Stored as the texts "1" and "0", not as a boolean.
     */
    YES("1"),
    NO("0");

    private final String code;

    MultiOrgShareEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
