// Stand-in for the platform's filter object: the filter a builder made, and the fields of its rows.
package kd.bos.entity.filter;

import java.util.Map;

public class FilterObject {

    private final String filter;
    private final Map<String, FilterField> allFilterFields;

    FilterObject(String filter, Map<String, FilterField> allFilterFields) {
        this.filter = filter;
        this.allFilterFields = allFilterFields;
    }

    public String getFilter() {
        return filter;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }
}
