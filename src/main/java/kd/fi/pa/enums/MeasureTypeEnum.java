package kd.fi.pa.enums;

/**
 * 度量类型: the value of a measure's measuretype; an ordinary measure is entered, the others are
 * worked out.
 */
public enum MeasureTypeEnum {

    ORDINARY("1");

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    /** The type of that code; null for an empty or unknown one. */
    public static MeasureTypeEnum getEnum(String code) {
        // ORDINARY is the one constant, so every worked-out measure type gives null here, just as
        // an unknown code does.
        for (MeasureTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
