// Stand-in for the platform's card entry: an entry grid shown as cards, whose parts can be hidden per row; a multi-select one (control type mulcardentry) toggles a card at each click.
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.stream.IntStream;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final boolean multiSelect;

    public CardEntry() {
        this(false);
    }

    public CardEntry(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /** Shows or hides a part of one card; the view lists it as ENTRY[ROW].KEY. */
    public void setChildVisible(boolean visible, int row, String key) {
        getView().setVisible(visible, getEntryKey() + "[" + row + "]." + key);
    }

    /** The user clicks cards; on a multi-select card entry each click selects the card or takes it out of the selection. */
    @Override
    public void selectRows(int[] rows) {
        if (!multiSelect) {
            super.selectRows(rows);
            return;
        }
        for (int row : rows) {
            int[] selected = getEntryState().getSelectRows();
            getEntryState().setSelectRows(Arrays.stream(selected).anyMatch(each -> each == row)
                    ? Arrays.stream(selected).filter(each -> each != row).toArray()
                    : IntStream.concat(Arrays.stream(selected), IntStream.of(row)).sorted().toArray());
            fireRowClick(row);
        }
    }
}
