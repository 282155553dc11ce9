package kd.fi.pa.enums;

/**
 * 数据溯源节点类型: a node of the trace graph that shows data, a source node that traces its data
 * further back when clicked, or the node that folds the share details not shown.
 */
public enum DataReviewNodeTypeEnum {

    NODE("node"),
    /**
     * SOURCE_NODE's code is "source", not its constant name, so valueOf and getEnumByCode take
     * different texts.
     */
    SOURCE_NODE("source"),
    MORE_NODE("more");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of that code; null for an empty or unknown one. */
    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
