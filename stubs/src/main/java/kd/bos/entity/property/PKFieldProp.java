// Stand-in for the platform's primary key field property: a property that can hold the id of a row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    protected PKFieldProp(String name, String fieldType) {
        super(name, fieldType, null, null);
    }
}
