// Stand-in for the platform's list show parameter: the entity listed, whether it is a lookup, its filter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean hasRight;
    private boolean showUsed;
    private boolean showQuickFilter;
    private boolean isolationOrg;
    private long useOrgId;
    private Object[] selectedRows;
    private Object selectedRow;
    private String parentFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The list shows only the rows the user may see; the stand-in's user sees every row. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    /** The rows chosen when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The row a picker opens on; the stand-in's picker lists every row it offers. */
    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    /** The form the list is opened from. */
    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }
}
