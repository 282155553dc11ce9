// Stand-in for the platform's container: a control that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Layout only: the stand-in shows no panels folded. */
    public void setCollapseable(boolean collapseable) {
    }
}
