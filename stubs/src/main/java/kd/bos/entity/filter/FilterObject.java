// Stand-in for the platform's filter object: the filter a builder made, and the fields of its rows.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final String filter;
    private final Map<String, FilterField> allFilterFields;
    private final QFilter qFilter;

    FilterObject(String filter, Map<String, FilterField> allFilterFields, QFilter qFilter) {
        this.filter = filter;
        this.allFilterFields = allFilterFields;
        this.qFilter = qFilter;
    }

    /** The rows as a query filter; null for no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilter() {
        return filter;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }
}
