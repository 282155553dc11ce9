// Stand-in for the platform's report filter item: a field of the filter panel and its value.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    /** The field's value: a row for a base data field, a collection for a multi-select one; null when a reference is empty. */
    public Object getValue() {
        return value;
    }
}
