// Stand-in for the platform's tab container: selecting a page goes to the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.Host;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    /** The page shown; null until one is chosen. */
    private String selected;

    public String getSelected() {
        return selected;
    }

    /** The form selects a page: "client: TAB selectTab PAGE". */
    public void selectTab(String tabKey) {
        selected = tabKey;
        Host.client(getKey(), "selectTab", tabKey);
    }

    /** The form brings a page to the front: "client: TAB activeTab PAGE". */
    public void activeTab(String tabKey) {
        selected = tabKey;
        Host.client(getKey(), "activeTab", tabKey);
    }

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
        selected = tabKey;
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
