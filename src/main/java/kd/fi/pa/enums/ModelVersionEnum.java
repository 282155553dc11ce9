package kd.fi.pa.enums;

/**
 * 分析模型版本: the value of a model's version field.
 */
public enum ModelVersionEnum {

    /**
     * version is compared as text, so getCodeStr gives "2".
     */
    new_version(2);

    private final int code;

    ModelVersionEnum(int code) {
        this.code = code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }
}
