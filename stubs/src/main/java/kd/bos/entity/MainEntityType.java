// Stand-in for the platform's main entity type: the type of a form or entity of the metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The stand-in's metadata has no captions: an entity shows its id. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
