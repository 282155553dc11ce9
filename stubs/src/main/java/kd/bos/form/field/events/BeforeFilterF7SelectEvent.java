// Stand-in for the platform's picker event of a filter grid or list filter field: the field, the entity listed, the filters a listener adds.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    /** The picker lists the rows of this entity. */
    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The same filters as getCustomQFilters: the stand-in's picker applies them all. */
    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
