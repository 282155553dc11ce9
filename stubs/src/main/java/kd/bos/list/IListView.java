// Stand-in for the platform's list view: a form that lists the rows of an entity under its filters.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The values of the filter container; null until the container is first set up. */
    ControlFilters getControlFilters();

    ListSelectedRowCollection getSelectedRows();
}
