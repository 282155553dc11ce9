// Stand-in for the platform's dynamic property: one field of an entity, typed by the metadata's field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    /** text, largetext, integer, long, decimal, date, boolean, combo, basedata, mulbasedata,
     * itemclasstype, itemclass, entry, or any for the columns of a query row. */
    private final String fieldType;
    /** The referenced entity of a basedata or mulbasedata field; the type field of an itemclass. */
    private final String refEntity;
    /** The row type of an entry or of a mulbasedata field. */
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String fieldType, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.fieldType = fieldType;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stand-in's metadata has no captions: a field shows its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        return "basedata".equals(fieldType) || "itemclass".equals(fieldType);
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /** Sets the value in the object, as it is. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "multilang":
                return new OrmLocaleValue("");
            case "text":
            case "largetext":
            case "combo":
            case "itemclasstype":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return isCollection() ? new DynamicObjectCollection(itemType, null) : null;
        }
    }
}
