// Stand-in for the platform's field control: the caption it shows, its property, whether it must be filled.
package kd.bos.form.field;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {

    private LocaleString caption;
    private IDataEntityProperty property;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    /** A control made at run time names its field: the stand-in keys it by its key, the same. */
    public void setFieldKey(String fieldKey) {
        setKey(fieldKey);
    }

    /** The stand-in finds a field's entry in the model's type: the entry key is not kept. */
    public void setEntryKey(String entryKey) {
    }

    /** The fields a filter scheme saves for this control: its own. */
    public Set<String> getFilterKeys() {
        return new HashSet<>(Set.of(getKey()));
    }

    /** The field's caption: the one set at run time, else its property's (the stand-in's metadata has none: its key). */
    public LocaleString getDisplayName() {
        return caption != null ? caption : new LocaleString(property != null ? property.getName() : getKey());
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInput(getKey(), mustInput);
    }
}
