// Stand-in for the platform's integer property: the stand-in's metadata makes one for an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public IntegerProp(String name) {
        super(name, "integer", null, null);
    }
}
