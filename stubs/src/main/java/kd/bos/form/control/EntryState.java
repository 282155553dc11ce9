// Stand-in for the platform's grid state: the page size and page shown, and the rows the user selected; kept by the view under the grid's key.
package kd.bos.form.control;

public class EntryState {

    private int pageRows = 50;
    private int currentPageIndex = 1;
    private int[] selectRows = new int[0];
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
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        if (singleSelect && selectRows.length > 1) {
            throw new IllegalArgumentException("the grid takes one selected row");
        }
        this.selectRows = selectRows;
    }

    /** Whether one row at most may be selected. */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }
}
