// Stand-in internals: converts, compares and prints the values of the platform stand-in.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {

    private Values() {
    }

    /** A whole number or decimal when the text is one, else the text. */
    public static Object number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    /** Converts a value to the property's type; a reference takes a stored object or its id. */
    public static Object convert(DynamicProperty property, Object value, DynamicObject owner) {
        if (value instanceof LocaleString && !"multilang".equals(property.getFieldType())) {
            value = value.toString();
        }
        switch (property.getFieldType()) {
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value == null ? "" : value.toString());
            case "text":
            case "largetext":
            case "combo":
            case "mulcombo":
            case "itemclasstype":
                return value == null ? "" : value.toString();
            case "integer":
                return empty(value) ? 0 : decimal(value).intValue();
            case "long":
                return empty(value) ? 0L : decimal(value).longValue();
            case "decimal":
                return empty(value) ? BigDecimal.ZERO : decimal(value);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
            case "date":
                if (empty(value)) {
                    return null;
                }
                return value instanceof Date ? value : date(value.toString());
            case "basedata":
            case "itemclass":
                if (empty(value) || value instanceof DynamicObject) {
                    return empty(value) ? null : value;
                }
                return Store.loadOrFail(refEntity(property, owner), value);
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), owner);
                for (Object id : ids(value)) {
                    if (!empty(id)) {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", id instanceof DynamicObject ? id : Store.loadOrFail(property.getRefEntity(), id));
                        row.set("id", Store.nextId());
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    /**
     * The entity a reference refers to: for an item class field, the entity its type field holds,
     * in the owner or in the object that holds the owner's entry.
     */
    static String refEntity(DynamicProperty property, DynamicObject owner) {
        if (!"itemclass".equals(property.getFieldType())) {
            return property.getRefEntity();
        }
        DynamicObject holder = owner;
        while (holder.getDynamicObjectType().getProperty(property.getRefEntity()) == null && holder.getParent() != null) {
            holder = (DynamicObject) holder.getParent();
        }
        return holder.getString(property.getRefEntity());
    }

    /** Null, an empty text, or the id 0 of an empty reference. */
    public static boolean empty(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L
                && !(value instanceof BigDecimal));
    }

    public static Date date(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text);
        }
    }

    /** The items of a collection or array, or the value alone. */
    public static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    /** The ids of a mulbasedata value: a text of ids split by ",", or a collection or array of ids. */
    static List<Object> ids(Object value) {
        return value instanceof String ? new ArrayList<>(Arrays.asList(((String) value).split(","))) : items(value);
    }

    /**
     * Equality as the database sees it: a reference by its id, numbers and number texts by value,
     * an empty text as a blank (the database keeps an empty text as " ").
     */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String && ((String) a).isBlank() && ((String) b).isBlank()) {
            return true;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = decimalOrNull(a);
            BigDecimal y = decimalOrNull(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.equals(b);
    }

    /** Order as the database sees it; null comes first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = decimalOrNull(a);
        BigDecimal y = decimalOrNull(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return (a instanceof Date ? (Date) a : date(a.toString())).compareTo(b instanceof Date ? (Date) b : date(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static BigDecimal decimalOrNull(Object value) {
        try {
            return value instanceof Date ? null : decimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A value as the user sees it: a reference by its name or number and id. */
    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            DynamicObjectType type = object.getDynamicObjectType();
            if (type.getProperty("fbasedataid") != null) {
                return format(object.get("fbasedataid"));
            }
            String label = type.getProperty("name") != null ? object.getString("name")
                    : type.getProperty("number") != null ? object.getString("number") : null;
            return label == null ? String.valueOf(object.getPkValue()) : label + " (" + object.getPkValue() + ")";
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(Values::format).collect(Collectors.joining(", "));
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Map || value instanceof Collection) {
            return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField,
                    SerializerFeature.WriteDateUseDateFormat);
        }
        return value.toString().replace("\n", "\\n");
    }
}
