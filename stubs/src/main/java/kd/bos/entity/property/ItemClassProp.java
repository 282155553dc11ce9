// Stand-in for the platform's item class property: a reference whose entity its type field names.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public ItemClassProp(String name, String typePropName) {
        super(name, "itemclass", typePropName, null);
    }

    /** The field that holds the entity of the value. */
    public String getTypePropName() {
        return getRefEntity();
    }
}
