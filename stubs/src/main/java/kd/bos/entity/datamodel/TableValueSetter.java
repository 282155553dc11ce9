// Stand-in for the platform's table value setter: the values of new entry rows, by field, one row per value.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public void addField(String field, Object... values) {
        fields.put(field, Arrays.asList(values));
    }

    /** The values by field, in the order added. */
    public Map<String, List<Object>> getFields() {
        return fields;
    }
}
