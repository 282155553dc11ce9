// Stand-in for the platform's field metadata: a field made at run time, with its caption.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field {

    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The stand-in keys a field by its control's key: the id is not kept. */
    public void setId(String id) {
    }

    /** The control's key is the field's: the stand-in keeps it on the control. */
    public void setKey(String key) {
    }

    /** The stand-in checks the must-input fields of a form's header only: the setting is not kept. */
    public void setMustInput(boolean mustInput) {
    }

    /** The field is added to the entity's items by its caller: the owner is not kept. */
    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }
}
