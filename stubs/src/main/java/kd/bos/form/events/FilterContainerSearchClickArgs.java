// Stand-in for the platform's filter search event: the field the user just set, and the filter values the search will use.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, List<Object>> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    /** {"FieldName": [field], "Value": [values]} of the field the user set. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The values of every filter field, by field; a listener may change them before the search. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
