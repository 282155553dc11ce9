// Stand-in for the platform's main entity type: the type of a form or entity of the metadata.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import standin.Metadata;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The stand-in's metadata has no captions: an entity shows its id. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The entity's functions are controlled when its metadata names permission items. */
    public PermissionControlType getPermissionControlType() {
        return new PermissionControlType(!Metadata.form(getName()).permissionItems.isEmpty());
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** A copy whose entries have row types of their own, so properties added to it leave this type as it is. */
    @Override
    public MainEntityType clone() {
        MainEntityType copy = new MainEntityType(getName());
        copyProperties(this, copy);
        return copy;
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (Object item : from.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = new EntryType(property.getItemType().getName());
                copyProperties(property.getItemType(), rowType);
                to.addProperty(new EntryProp(property.getName(), rowType));
            } else {
                to.addProperty(property);
            }
        }
    }

    /** The entity and the row types of its entries, by name (case-insensitive). */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        entities.put(getName(), this);
        for (Object item : getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property instanceof EntryProp) {
                entities.put(property.getName(), property.getItemType());
            }
        }
        return entities;
    }

    /** The stand-in finds properties by name at once: there is no index to build. */
    public void createPropIndexsNoCache() {
    }
}
