// Stand-in for the platform's entry type: the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
