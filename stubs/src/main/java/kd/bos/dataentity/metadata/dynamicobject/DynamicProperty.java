// Stand-in for the platform's dynamic property: one field of an entity, typed by the metadata's field type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import standin.Values;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, IFieldHandle, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /** text, largetext, integer, long, decimal, date, boolean, combo, basedata, mulbasedata,
     * itemclasstype, itemclass, entry, or any for the columns of a query row. */
    private final String fieldType;
    /** The referenced entity of a basedata or mulbasedata field; the type field of an itemclass. */
    private String refEntity;
    /** The row type of an entry or of a mulbasedata field. */
    private final DynamicObjectType itemType;
    private LocaleString displayName;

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

    /** A property made at run time is named before it joins a type. */
    public void setName(String name) {
        this.name = name;
    }

    /** The stand-in's metadata has no captions: a field shows its name, or the caption set at run time. */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The stand-in copies every property as it is: features change nothing. */
    public void setFeatures(int features) {
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    protected void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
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

    /** Sets the value in the object, as it is; a text field holds a number as its text. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, "text".equals(fieldType) && value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
    }

    /** Sets the value converted to the field's type, as setValue of the model does, without change events. */
    @Override
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, Values.convert(this, value, (DynamicObject) dataEntity));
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
