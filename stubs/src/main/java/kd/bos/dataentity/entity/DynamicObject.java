// Stand-in for the platform's dynamic object: the values of one entity row, keyed by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();
    /** The ids of references packaged without their object (see unresolve). */
    private final Map<String, Object> unresolvedIds = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object property : type.getProperties()) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            values.put(key(dynamicProperty.getName()), dynamicProperty.isCollection()
                    ? new DynamicObjectCollection(dynamicProperty.getItemType(), this) : dynamicProperty.getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object whose entry holds this row; null for a header. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * The value of a property; "x_id" reads the id of reference x, and "x.y" reads y of the
     * object that x holds.
     */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return values.get(key(name));
        }
        if (name.endsWith("_id")) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference != null && reference.isReference()) {
                Object value = get(reference.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : unresolvedIds.getOrDefault(key(reference.getName()), 0L);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    /** The value of the property at that place in the type's order. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** Setting a reference that keeps its id in a property of its own sets that property too. */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(key(name), value);
        unresolvedIds.remove(key(name));
        if (property instanceof BasedataProp && ((BasedataProp) property).getRefIdProp() != null) {
            DynamicProperty refId = ((BasedataProp) property).getRefIdProp();
            values.put(key(refId.getName()), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : refId.getDefaultValue());
        }
    }

    /** Stand-in: leaves reference x without its object, as a list packages it; "x_id" still reads its id. */
    public void unresolve(String name) {
        Object id = get(name + "_id");
        values.put(key(name), null);
        unresolvedIds.put(key(name), id);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
