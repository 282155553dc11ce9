package kd.fi.pa.common.enums;

/**
 * 分摊方式: the value of a share rule's receiverule (固定比例, 分摊因子, 科目取值).
 */
public enum ShareTypeEnum {

    SHARE_FIXED("1"),
    SHARE_FACTOR("2"),
    SHARE_SUBJECT("3");

    private final String type;

    ShareTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The share type of that value; null for an empty or unknown one. */
    public static ShareTypeEnum getShareTypeEnum(String type) {
        // A null value matches nothing and yields null. Check for null before switching on the
        // result, or the switch throws.
        for (ShareTypeEnum shareType : values()) {
            if (shareType.type.equals(type)) {
                return shareType;
            }
        }
        return null;
    }
}
