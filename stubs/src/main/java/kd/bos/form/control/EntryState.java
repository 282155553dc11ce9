// Stand-in for the platform's grid state: the page size and page shown, and the rows selected with the focus row; kept by the view under the grid's key.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {

    private int pageRows = 50;
    private int currentPageIndex = 1;
    private boolean singleSelect;

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int[] getSelectRows() {
        return selectedRows;
    }

    public void setSelectRows(int[] selectRows) {
        if (singleSelect && selectRows.length > 1) {
            throw new IllegalArgumentException("the grid takes one selected row");
        }
        this.selectedRows = selectRows;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    /** Whether one row at most may be selected. */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }
}
