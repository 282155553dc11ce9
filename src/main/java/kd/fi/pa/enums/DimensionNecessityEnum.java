package kd.fi.pa.enums;

/**
 * 必要维度: the value of necessity_dim on a model's dimension row; other dimensions leave it empty.
 */
public enum DimensionNecessityEnum {

    /**
     * The codes are necessity_dim's values. ShareFactorExportHandler compares PERIOD's code with
     * that field directly, so changing the code breaks that match.
     */
    PERIOD("1"),
    ACCOUNT("2"),
    ORG("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The necessity of that code; null for an empty or unknown one (a dimension that is not necessary). */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum necessity : values()) {
            if (necessity.code.equals(code)) {
                return necessity;
            }
        }
        return null;
    }
}
