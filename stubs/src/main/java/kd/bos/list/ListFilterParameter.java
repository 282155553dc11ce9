// Stand-in for the platform's list filter parameter: the filter a list or picker applies.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public QFilter getFilter() {
        return filter;
    }

    /** Replaces the filter. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** "field [desc], ...": the order the rows are listed in. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
