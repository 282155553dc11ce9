package kd.fi.pa.enums;

/**
 * 数据状态: the value of datastatus on a row of a model's detail table that an allocation step
 * wrote: ALLOCATE a row a receiver got, OFF_ALLOCATE the sender's row that takes the sent amount
 * off (its amount negative).
 */
public enum DataStatusEnum {

    ALLOCATE(1),
    OFF_ALLOCATE(2);

    private final int code;

    DataStatusEnum(int code) {
        this.code = code;
    }

    /**
     * datastatus is compared as text, so the int code is given out as a string, e.g. "2" for
     * OFF_ALLOCATE.
     */
    public String getCodeString() {
        return String.valueOf(code);
    }
}
