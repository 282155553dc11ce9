// Stand-in for the platform's entry grid: a click on rows selects them, a click on a cell goes to the hyperlink listeners; its page state is the view's.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import standin.FormView;
import standin.Host;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    /** A grid made at run time names its entry: the stand-in keys it by its key, the same. */
    public void setEntryKey(String entryKey) {
        setKey(entryKey);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperLinkListeners.clear();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the link of a cell: the field's value in that row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** Selects the row as a click on it does. */
    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** The user selects rows (a click, then more with Ctrl): the first becomes the current row. */
    public void selectRows(int[] rows) {
        getEntryState().setSelectRows(rows);
        fireRowClick(rows[0]);
    }

    /** The row gets the focus and becomes the current row; the row click listeners hear of it. */
    protected void fireRowClick(int row) {
        getEntryState().setFocusRow(row);
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A plug-in selects rows and sets the focus row: sent to the client, no row is clicked. */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectRows(rows);
        getEntryState().setFocusRow(focusRow);
        Host.client(getKey(), "selectRows", Arrays.toString(rows) + " focus " + focusRow);
    }

    /** The rows the user selected. */
    public int[] getSelectRows() {
        return getEntryState().getSelectRows();
    }

    public EntryState getEntryState() {
        return ((FormView) getView()).entryState(getKey());
    }

    /** The grid's page size. */
    public int getPageRow() {
        return getEntryState().getPageRows();
    }

    /** A new page size: the grid shows its first page again. */
    public void setPageRows(int pageRows) {
        getEntryState().setPageRows(pageRows);
        getEntryState().setCurrentPageIndex(1);
        onFetchPageData(1, pageRows);
    }

    /** The stand-in shows every row of a grid that fetches no pages of its own: the setting is not kept. */
    public void setSplitPage(boolean splitPage) {
    }

    /** A grid that pages its rows itself fills the page (from 1) here and answers true; the plain grid has all its rows. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The cell colours are sent to the client: "ROW.KEY=COLOR, ...". */
    public void setCellStyle(List<CellStyle> styles) {
        Host.client(getKey(), "setCellStyle", styles.isEmpty() ? null : styles.stream().map(style -> style.getRow() + "." + style.getFieldKey() + "=" + style.getForeColor())
                .collect(Collectors.joining(", ")));
    }
}
