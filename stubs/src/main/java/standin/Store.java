// Stand-in internals: the platform stand-in's database, one list of rows per entity, in memory.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept plain: a reference as the id it points to, a mulbasedata field as a list of ids,
 * an entry as a list of rows. Loading builds full objects with their references loaded.
 */
public final class Store {

    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    public static void reset() {
        TABLES.clear();
        lastId = 100000L;
        Metadata.reset();
    }

    public static long nextId() {
        return ++lastId;
    }

    /** Loads a data file: {"entities": {id: metadata}, "data": {entity: [rows]}}. */
    public static void loadFile(Path file) throws IOException {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject entities = json.getJSONObject("entities");
        if (entities != null) {
            entities.forEach((id, definition) -> Metadata.register(id, (JSONObject) definition));
        }
        JSONObject data = json.getJSONObject("data");
        if (data != null) {
            data.forEach((entity, rows) -> {
                DynamicObjectType type = Metadata.type(entity);
                for (Object row : (JSONArray) rows) {
                    table(entity).add(fromJson(type, (JSONObject) row));
                }
            });
        }
    }

    /** The stored rows of an entity, plain. */
    public static List<Map<String, Object>> rows(String entity) {
        return table(entity);
    }

    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = find(table(entity), pk);
        return row == null ? null : toObject(Metadata.type(entity), row, new HashMap<>(), null);
    }

    static DynamicObject loadOrFail(String entity, Object pk) {
        DynamicObject object = load(entity, pk);
        if (object == null) {
            throw new IllegalArgumentException(entity + " has no row with id " + pk);
        }
        return object;
    }

    /** The full objects of an entity that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        DynamicObjectType type = Metadata.type(entity);
        Map<String, DynamicObject> loaded = new HashMap<>();
        return table(entity).stream().map(row -> toObject(type, row, loaded, null))
                .filter(object -> matches(object, filters, new HashMap<>())).collect(Collectors.toList());
    }

    /**
     * Plain rows keyed by the selected names or aliases ("org.name as orgname", "id summaryid"); an entry named in
     * the selection gives a row for each of its rows.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
            String name = parts.length > 1 ? parts[1].trim() : parts[0];
            columns.add(new String[] {parts[0], name});
            rowType.addProperty(new DynamicProperty(name, "any", null, null));
        }
        DynamicObjectType type = Metadata.type(entity);
        String entry = columns.stream().map(column -> column[0].split("\\.")[0])
                .filter(first -> type.getProperty(first) != null && "entry".equals(type.getProperty(first).getFieldType()))
                .findFirst().orElse(null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        Map<DynamicObject, List<Object>> orderValues = new HashMap<>();
        String[] orders = orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",");
        for (DynamicObject object : find(entity, new QFilter[0])) {
            List<DynamicObject> entryRows = entry == null ? null : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Arrays.asList((DynamicObject) null) : entryRows) {
                Map<String, DynamicObject> bindings = new HashMap<>();
                if (entry != null) {
                    bindings.put(entry.toLowerCase(Locale.ROOT), entryRow);
                }
                if (matches(object, filters, bindings)) {
                    DynamicObject row = result.addNew();
                    for (String[] column : columns) {
                        List<Object> values = values(object, column[0], bindings);
                        row.set(column[1], values.isEmpty() ? null : values.get(0));
                    }
                    List<Object> sortKeys = new ArrayList<>();
                    for (String order : orders) {
                        List<Object> values = values(object, order.trim().split("\\s+")[0], bindings);
                        sortKeys.add(values.isEmpty() ? null : values.get(0));
                    }
                    orderValues.put(row, sortKeys);
                }
            }
        }
        result.sort(comparator(orders, orderValues));
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** Writes an object: a new row when its id is not stored yet, else in place of the stored one. */
    public static DynamicObject save(DynamicObject object) {
        if (Values.empty(object.getPkValue())) {
            object.set("id", nextId());
        }
        Map<String, Object> row = toRow(object);
        List<Map<String, Object>> table = table(object.getDynamicObjectType().getName());
        Map<String, Object> stored = find(table, object.getPkValue());
        if (stored == null) {
            table.add(row);
        } else {
            table.set(table.indexOf(stored), row);
        }
        return object;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = find(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        table(entity).removeIf(row -> ids.stream().anyMatch(id -> Values.same(id, row.get("id"))));
        return ids.size();
    }

    /** Whether a base data or mulbasedata field of a stored row of any entity, entries included, holds that row of the entity. */
    public static boolean referenced(String entity, Object pk) {
        return TABLES.entrySet().stream().anyMatch(table -> table.getValue().stream()
                .anyMatch(row -> refersTo(Metadata.type(table.getKey()), row, entity, pk)));
    }

    @SuppressWarnings("unchecked")
    private static boolean refersTo(DynamicObjectType type, Map<String, Object> row, String entity, Object pk) {
        for (Object item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            Object value = row.get(property.getName().toLowerCase(Locale.ROOT));
            if (entity.equalsIgnoreCase(property.getRefEntity()) && ("basedata".equals(property.getFieldType())
                    && Values.same(value, pk) || "mulbasedata".equals(property.getFieldType()) && value instanceof List
                    && ((List<Object>) value).stream().anyMatch(id -> Values.same(id, pk)))) {
                return true;
            }
            if ("entry".equals(property.getFieldType()) && value instanceof List && ((List<Map<String, Object>>) value).stream()
                    .anyMatch(entryRow -> refersTo(property.getItemType(), entryRow, entity, pk))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> bindings) {
        if (filters == null) {
            return true;
        }
        return Arrays.stream(filters).allMatch(filter -> filter == null || filter.matches(path -> values(object, path, bindings)));
    }

    /**
     * The values that a property path reads in an object: through references, through every row
     * of an entry or the row bound to it; "x_id" reads a reference's id, a reference gives its id.
     */
    static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> bindings) {
        List<Object> current = new ArrayList<>(Arrays.asList(object));
        DynamicProperty last = null;
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                DynamicObject holder = (DynamicObject) item;
                if (holder == null) {
                    continue;
                }
                if (holder.getDynamicObjectType().getProperty(segment) == null
                        && holder.getDynamicObjectType().getProperty("fbasedataid") != null) {
                    holder = holder.getDynamicObject("fbasedataid");
                }
                last = holder == null ? null : holder.getDynamicObjectType().getProperty(segment);
                Object value = holder == null ? null : holder.get(segment);
                String binding = segment.toLowerCase(Locale.ROOT);
                if (last != null && "entry".equals(last.getFieldType()) && bindings.containsKey(binding)) {
                    next.add(bindings.get(binding));
                } else if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        boolean reference = last != null && last.isReference();
        return current.stream().map(value -> value instanceof DynamicObject ? fbasedata((DynamicObject) value).getPkValue()
                : value == null && reference ? (Object) 0L : value).collect(Collectors.toList());
    }

    private static DynamicObject fbasedata(DynamicObject row) {
        return row.getDynamicObjectType().getProperty("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
    }

    /** Sorts full objects by the values of the order fields ("execution_time desc, id"); no order leaves them as they are. */
    public static void order(List<DynamicObject> rows, String orderBy) {
        String[] orders = orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",");
        Map<DynamicObject, List<Object>> orderValues = new HashMap<>();
        for (DynamicObject row : rows) {
            List<Object> sortKeys = new ArrayList<>();
            for (String order : orders) {
                List<Object> values = values(row, order.trim().split("\\s+")[0], new HashMap<>());
                sortKeys.add(values.isEmpty() ? null : values.get(0));
            }
            orderValues.put(row, sortKeys);
        }
        rows.sort(comparator(orders, orderValues));
    }

    /** Orders rows by the values of the order fields read in their source objects ("number desc, id"). */
    private static Comparator<DynamicObject> comparator(String[] orders, Map<DynamicObject, List<Object>> orderValues) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (int i = 0; i < orders.length; i++) {
            int index = i;
            String[] words = orders[i].trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> Values.compare(orderValues.get(a).get(index), orderValues.get(b).get(index));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return comparator;
    }

    private static List<Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), key -> new ArrayList<>());
    }

    private static Map<String, Object> find(List<Map<String, Object>> table, Object pk) {
        return table.stream().filter(row -> Values.same(row.get("id"), pk)).findFirst().orElse(null);
    }

    /**
     * A full object from a plain row, an entry row knowing its parent; a row loaded twice in one
     * call is the same object.
     */
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, Map<String, DynamicObject> loaded,
            DynamicObject parent) {
        String key = type.getName() + "#" + row.get("id");
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        DynamicObject object = new DynamicObject(type);
        object.setParent(parent);
        loaded.put(key, object);
        for (Object item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            String column = property.getName().toLowerCase(Locale.ROOT);
            if (!row.containsKey(column)) {
                continue;
            }
            Object value = row.get(column);
            if (property.isReference()) {
                String entity = Values.refEntity(property, object);
                Map<String, Object> target = Values.empty(value) || Values.empty(entity) ? null : find(table(entity), value);
                value = target == null ? null : toObject(Metadata.type(entity), target, loaded, null);
            } else if (property.isCollection()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), object);
                for (Object element : (List<?>) value) {
                    if ("mulbasedata".equals(property.getFieldType())) {
                        Map<String, Object> target = find(table(property.getRefEntity()), element);
                        DynamicObject link = rows.addNew();
                        link.set("id", element);
                        link.set("fbasedataid", target == null ? null : toObject(Metadata.type(property.getRefEntity()), target, loaded, null));
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> entryRow = (Map<String, Object>) element;
                        rows.add(toObject(property.getItemType(), entryRow, loaded, object));
                    }
                }
                value = rows;
            } else if ("multilang".equals(property.getFieldType())) {
                value = Values.convert(property, value, object);
            }
            object.set(property.getName(), value);
        }
        return object;
    }

    /** A plain row from a full object; entry rows without an id get one. */
    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Object item : object.getDynamicObjectType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            Object value = object.get(property.getName());
            if (property.isReference()) {
                value = value == null ? null : ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = value.toString();
            } else if ("mulbasedata".equals(property.getFieldType())) {
                value = ((DynamicObjectCollection) value).stream().map(link -> link.get("fbasedataid_id")).collect(Collectors.toList());
            } else if (property.isCollection()) {
                value = ((DynamicObjectCollection) value).stream().map(entryRow -> {
                    if (Values.empty(entryRow.getPkValue())) {
                        entryRow.set("id", nextId());
                    }
                    return toRow(entryRow);
                }).collect(Collectors.toList());
            }
            row.put(property.getName().toLowerCase(Locale.ROOT), value);
        }
        return row;
    }

    /** A plain row from a data file's row: references by id, an entry's rows, values converted. */
    private static Map<String, Object> fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject defaults = new DynamicObject(type);
        Map<String, Object> row = toRow(defaults);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + field.getKey());
            }
            Object value = field.getValue();
            if ("entry".equals(property.getFieldType())) {
                value = ((JSONArray) value).stream().map(entryRow -> fromJson(property.getItemType(), (JSONObject) entryRow))
                        .collect(Collectors.toList());
            } else if ("mulbasedata".equals(property.getFieldType())) {
                value = Values.ids(value);
            } else if (!property.isReference()) {
                value = Values.convert(property, value, defaults);
                value = value instanceof LocaleString ? value.toString() : value;
            }
            row.put(property.getName().toLowerCase(Locale.ROOT), value);
        }
        if (Values.empty(row.get("id"))) {
            row.put("id", nextId());
        }
        return row;
    }
}
