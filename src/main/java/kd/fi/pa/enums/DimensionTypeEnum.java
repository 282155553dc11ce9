package kd.fi.pa.enums;

/**
 * 维度类型: the value of a dimension's dimensiontype field.
 */
public enum DimensionTypeEnum {

    /**
     * getEnum also returns NOTHING for an unknown value, so a stored "0" and an unreadable value
     * look alike.
     */
    NOTHING(0),
    DATABASE(1),
    ASSISTANTDATA(2),
    DENUMS(3),
    PERIOD(4),
    DATE(5),
    OTHER(6);

    private final int code;

    DimensionTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type a dimensiontype value stands for; NOTHING for an empty or unknown one. */
    public static DimensionTypeEnum getEnum(String typeString) {
        for (DimensionTypeEnum type : values()) {
            if (type.getTypeString().equals(typeString)) {
                return type;
            }
        }
        return NOTHING;
    }

    /**
     * The column type a dimension gets in a dynamic entry (PADynamicEntryFormPlugin): 1 a base
     * data column (a period is a row of its source too), 2 an assistant data column, 3 text, 4 a
     * date, 6 a combo of the enum's values.
     */
    public int getType() {
        // Column types are not dimension codes: PERIOD (4) becomes column type 1 and DATE (5)
        // becomes 4, while NOTHING and OTHER become text (3).
        switch (this) {
            case DATABASE:
            case PERIOD:
                return 1;
            case ASSISTANTDATA:
                return 2;
            case DATE:
                return 4;
            case DENUMS:
                return 6;
            default:
                return 3;
        }
    }

    /** The code as the dimensiontype field stores it. */
    public String getTypeString() {
        return String.valueOf(code);
    }

    /** Whether a dimensiontype value stands for this type. */
    public boolean eqScene(String typeString) {
        return getTypeString().equals(typeString);
    }
}
