// Stand-in for the platform's control filters: the filter values of a list's filter container, by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values of that field, or null. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }
}
