// Stand-in for the platform's toolbar: its items are clicked by key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        itemClickListeners.clear();
    }

    /** The user clicks an item of the toolbar. */
    public void fireItemClick(String itemKey, String operationKey) {
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }
}
