// Stand-in for the platform's search box: Enter hands its text to the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        enterListeners.clear();
    }

    /** The user presses Enter in the box. */
    public void fireEnter(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
