// Stand-in for the platform's report filter: the values of the filter panel's fields, and the filters of its filter grids.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new LinkedHashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** An item the opener of a report sets; the stand-in keeps no compare type, which no report here reads. */
    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The item of that field, case-insensitive, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equalsIgnoreCase(propName)).findFirst().orElse(null);
    }

    /** The filters of the panel's filter grids, by grid key: the common filter the user entered. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : value.toString();
    }
}
