// Stand-in for the platform's entry grid: a click on a row focuses it and goes to the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Container {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
    }

    /** Selects the row as a click on it does. */
    public void selectRows(int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
