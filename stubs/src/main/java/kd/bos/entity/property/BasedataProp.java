// Stand-in for the platform's base data property: a reference to a row of its base entity, with the property that keeps its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private DynamicProperty refIdProp;

    public BasedataProp() {
        super(null, "basedata", null, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntity(baseEntityId);
    }

    /** The stand-in loads a referenced row by its base entity: the type is not kept. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    /** The property that holds the referenced row's id; setting the reference sets it too. */
    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** The id property is the one set by setRefIdProp, found by that name. */
    public void setRefIdPropName(String refIdPropName) {
    }
}
