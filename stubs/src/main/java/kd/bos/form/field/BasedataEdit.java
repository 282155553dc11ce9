// Stand-in for the platform's base data field: its picker asks the listeners, then lists the rows their filters let through.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The stand-in's picker lists whole rows: the display property is not kept. */
    public void setDisplayProp(String displayProp) {
    }

    /** A filter the picker always applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        f7Listeners.clear();
    }

    /**
     * The user opens the picker on that row: the listeners may cancel it or filter its list; the
     * rows of the referenced entity that pass are returned, or null when it was cancelled.
     */
    public List<DynamicObject> f7(int row) {
        DynamicProperty property = (DynamicProperty) getProperty();
        String entity = "itemclass".equals(property.getFieldType())
                ? (String) getModel().getValue(property.getRefEntity(), row) : property.getRefEntity();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(event.getCustomQFilters());
        if (qFilter != null) {
            filters.add(qFilter);
        }
        List<DynamicObject> rows = Store.find(entity, filters.toArray(new QFilter[0]));
        Store.order(rows, parameter.getListFilterParameter().getOrderBy());
        return rows;
    }
}
