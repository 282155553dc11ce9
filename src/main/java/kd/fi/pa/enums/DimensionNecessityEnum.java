package kd.fi.pa.enums;

/**
 * 必要维度: the value of necessity_dim on a model's dimension row; other dimensions leave it empty.
 */
public enum DimensionNecessityEnum {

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
}
