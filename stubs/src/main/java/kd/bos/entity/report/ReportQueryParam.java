// Stand-in for the platform's report query parameter: the filter the report is queried with.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();

    private Map<String, Object> customParam = new HashMap<>();

    /** Values the form plug-ins pass on with the query. */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
