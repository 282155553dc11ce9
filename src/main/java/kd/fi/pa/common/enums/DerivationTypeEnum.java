package kd.fi.pa.common.enums;

/**
 * 推导方式: the value of a derivation rule's derivationmode (映射表, 映射关系, 自定义).
 */
public enum DerivationTypeEnum {

    DERIVATION_MAPPING_TABLE("1"),
    DERIVATION_MAPPING_RELATIONSHIP("2"),
    DERIVATION_CUSTOM("3");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The derivation type of that value; null for an empty or unknown one. */
    public static DerivationTypeEnum getDerivationTypeEnum(String type) {
        // The check is type.equals(...), so a null argument matches nothing and returns null.
        // Matching is exact, so " 1" counts as unknown.
        for (DerivationTypeEnum derivationType : values()) {
            if (derivationType.type.equals(type)) {
                return derivationType;
            }
        }
        return null;
    }
}
