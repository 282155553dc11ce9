// Stand-in for the platform's list view: a list that its opener's forms can refresh.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface ListView extends IListView {

    /** Queries and shows the rows again. */
    void refresh();
}
