// Stand-in for the platform's report query parameter: the filter the report is queried with.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
