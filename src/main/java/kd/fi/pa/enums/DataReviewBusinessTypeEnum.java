package kd.fi.pa.enums;

/**
 * 数据溯源业务类型: what a node of the data trace graph shows: a summary value, a detail row, or a
 * value a rule step made (the summary a derivation or share step took its value from, and the
 * detail row the step wrote).
 */
public enum DataReviewBusinessTypeEnum {

    SUMMARY("summary"),
    DETAIL("detail"),
    DERIVATION_SUMMARY("derivationSummary"),
    DERIVATION_DETAIL("derivationDetail"),
    SHARE_SUMMARY("shareSummary"),
    SHARE_DETAIL("shareDetail");

    private final String code;

    DataReviewBusinessTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of that code; null for an empty or unknown one. */
    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        // The constant's code is the receiver of equals, so a null code gives null instead of
        // throwing. Matching is case-sensitive, so "Summary" is unknown.
        for (DataReviewBusinessTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
