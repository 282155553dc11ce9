package kd.fi.pa.common.enums;

/**
 * 启用状态: the value of a base data row's enable field.
 */
public enum EnableStatusEnum {

    /**
     * This is the only status named. CvprofitSchema and CvprofitSnapshoot compare enable against
     * the same "1".
     */
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
