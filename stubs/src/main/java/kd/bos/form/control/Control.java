// Stand-in for the platform's control: a keyed part of a form that can be clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The model set, else the view's. */
    public IDataModel getModel() {
        return model != null || view == null ? model : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * Forgets the listeners: the platform calls registerListener again for every request, so the
     * stand-in does so before each action of the user.
     */
    public void clearListeners() {
        clickListeners.clear();
    }

    /** The user clicks the control. */
    public void fireClick() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }
}
