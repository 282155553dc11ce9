// Stand-in for the platform's tab container: selecting a page goes to the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }

    /** The user selects a page of the tab. */
    public void fireTabSelected(String tabKey) {
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
