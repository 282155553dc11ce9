// Stand-in for the platform's date property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        super(null, "date", null, null);
    }
}
