// Stand-in for the platform's card entry: an entry grid shown as cards, whose parts can be hidden per row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** Shows or hides a part of one card; the view lists it as ENTRY[ROW].KEY. */
    public void setChildVisible(boolean visible, int row, String key) {
        getView().setVisible(visible, getEntryKey() + "[" + row + "]." + key);
    }
}
