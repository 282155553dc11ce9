// Stand-in for the platform's item class type property: the entity type its item class fields refer to.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private MainEntityType itemType;
    private List<String> baseEntityIds;

    public ItemClassTypeProp(String name) {
        super(name, "itemclasstype", null, null);
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    /** The entities its field may name. */
    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
