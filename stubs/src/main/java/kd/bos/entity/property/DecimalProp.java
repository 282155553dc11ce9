// Stand-in for the platform's decimal property: the stand-in's metadata makes one for a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, "decimal", null, null);
    }
}
