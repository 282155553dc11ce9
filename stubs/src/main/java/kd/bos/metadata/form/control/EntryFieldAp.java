// Stand-in for the platform's entry column appearance: builds the column's control from its field.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {

    private String key;
    private LocaleString name;
    private Field field;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** The stand-in keys a column by its key: ids are not kept. */
    public void setId(String id) {
    }

    public void setFieldId(String fieldId) {
    }

    /** Layout only: the stand-in shows no widths, summaries or quick-add buttons. */
    public void setWidth(LocaleString width) {
    }

    public void setSummary(int summary) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    /** The control of the column's field: a decimal, base data, combo, date or text edit, with the column's key and caption. */
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof DecimalField ? new DecimalEdit() : field instanceof BasedataField ? new BasedataEdit()
                : field instanceof ComboField ? new ComboEdit() : field instanceof DateField ? new DateEdit() : new TextEdit();
        edit.setKey(key);
        edit.setCaption(name != null ? name : field.getName());
        return edit;
    }
}
