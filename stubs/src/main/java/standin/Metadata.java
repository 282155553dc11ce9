// Stand-in internals: loads the forms and entities of the platform stand-in from metadata/<id>.json.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.VarcharProp;

public final class Metadata {

    private static final Map<String, Form> FORMS = new HashMap<>();
    private static final Map<String, Form> RUNTIME = new HashMap<>();

    /** One form or entity: its kind, its plug-ins, its data type and its other controls. */
    public static final class Form {
        public final String id;
        public final String kind;
        public final List<String> plugins;
        /** The plug-ins of the entity's list. */
        public final List<String> listPlugins;
        public final MainEntityType type;
        /** Controls that are not fields, by lower-case key: button, toolbar, label, ... */
        public final Map<String, String> controls = new HashMap<>();
        /** The empty rows a new record's entries start with, by entry. */
        public final Map<String, Integer> entryRows = new HashMap<>();
        /** An entry whose columns, and rows, an opener names in custom params: {"entry": ..., "param": ..., "rows": ...}. */
        public final JSONObject paramColumns;
        /** The fields of the list's filter scheme. */
        public final List<String> schemeFilters;
        /** Fields that must be filled before a save. */
        public final List<String> mustInput;
        /** The values of fields of a new record. */
        public final Map<String, Object> defaults = new LinkedHashMap<>();
        /** Operation key to operation type. */
        public final Map<String, String> operations = new LinkedHashMap<>();
        /** Operation key to the operation service plug-ins that add its validators. */
        public final Map<String, List<String>> opPlugins = new HashMap<>();
        /** Operation key to the status it writes, where the form's code reads another than the usual one. */
        public final Map<String, String> opStatus = new HashMap<>();
        /** The permission items that control the entity's functions; none for an entity without function control. */
        public final List<String> permissionItems;
        /** A report's list data plug-in and tree data plug-in ("report": {"list", "tree"}); null when it has none. */
        public final String reportList;
        public final String reportTree;

        Form(String id, JSONObject json) {
            this.id = id;
            this.kind = json.getString("kind");
            this.plugins = json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class)
                    : new ArrayList<>();
            this.paramColumns = json.getJSONObject("paramColumns");
            this.schemeFilters = json.containsKey("schemeFilters") ? json.getJSONArray("schemeFilters").toJavaList(String.class)
                    : new ArrayList<>();
            this.mustInput = json.containsKey("mustInput") ? json.getJSONArray("mustInput").toJavaList(String.class)
                    : new ArrayList<>();
            this.permissionItems = json.containsKey("permissionItems") ? json.getJSONArray("permissionItems").toJavaList(String.class)
                    : new ArrayList<>();
            JSONObject report = json.getJSONObject("report");
            this.reportList = report == null ? null : report.getString("list");
            this.reportTree = report == null ? null : report.getString("tree");
            this.listPlugins = json.containsKey("listPlugins") ? json.getJSONArray("listPlugins").toJavaList(String.class)
                    : new ArrayList<>();
            this.type = (MainEntityType) buildType(new MainEntityType(id), json.getJSONObject("fields") == null ? new JSONObject() : json.getJSONObject("fields"));
            if (json.containsKey("controls")) {
                json.getJSONObject("controls").forEach((key, type) -> controls.put(key.toLowerCase(Locale.ROOT), (String) type));
            }
            if (json.containsKey("entryRows")) {
                json.getJSONObject("entryRows").forEach((entry, rows) -> entryRows.put(entry, (Integer) rows));
            }
            if (json.containsKey("operations")) {
                json.getJSONObject("operations").forEach((key, type) -> operations.put(key, (String) type));
            }
            if (json.containsKey("defaults")) {
                defaults.putAll(json.getJSONObject("defaults"));
            }
            if (json.containsKey("opPlugins")) {
                json.getJSONObject("opPlugins").forEach((key, classes) -> opPlugins.put(key, ((JSONArray) classes).toJavaList(String.class)));
            }
            if (json.containsKey("opStatus")) {
                json.getJSONObject("opStatus").forEach((key, status) -> opStatus.put(key, (String) status));
            }
        }
    }

    private Metadata() {
    }

    /** The form or entity of that id, from a data file or from metadata/<id>.json. */
    public static Form form(String id) {
        Form form = RUNTIME.get(id);
        if (form == null) {
            form = FORMS.computeIfAbsent(id, Metadata::read);
        }
        if (form == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return form;
    }

    /**
     * The form's type for one opening: with paramColumns, its entry gets a column for each item
     * of the custom param (a JSON list): named columnNumber_INDEX, a decimal for receivedimtype
     * "decimal", a reference to receivematename for another typed item, else a text.
     */
    static MainEntityType typeFor(Form form, Map<String, Object> customParams) {
        Object columns = form.paramColumns == null ? null : customParams.get(form.paramColumns.getString("param"));
        if (columns == null) {
            return form.type;
        }
        String entry = form.paramColumns.getString("entry");
        MainEntityType type = new MainEntityType(form.id);
        for (Object item : form.type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (!property.getName().equalsIgnoreCase(entry)) {
                type.addProperty(property);
                continue;
            }
            JSONObject fields = new JSONObject(new LinkedHashMap<>());
            List<JSONObject> params = JSON.parseArray(columns.toString(), JSONObject.class);
            for (int i = 0; i < params.size(); i++) {
                String kind = params.get(i).getString("receivedimtype");
                String entity = params.get(i).getString("receivematename");
                fields.put(params.get(i).getString("columnNumber") + "_" + i, "decimal".equals(kind) ? "decimal"
                        : kind == null || List.of("3", "6").contains(kind) || entity == null ? "text" : "basedata:" + entity);
            }
            type.addProperty(new EntryProp(property.getName(), buildType(new EntryType(property.getName()), fields)));
        }
        return type;
    }

    /** Whether a data file or metadata/<id>.json defines that id. */
    public static boolean exists(String id) {
        return RUNTIME.containsKey(id) || FORMS.computeIfAbsent(id, Metadata::read) != null;
    }

    public static MainEntityType type(String entity) {
        return form(entity).type;
    }

    /** Registers an entity that a data file defines. */
    static void register(String id, JSONObject json) {
        RUNTIME.put(id, new Form(id, json));
    }

    static void reset() {
        RUNTIME.clear();
    }

    private static Form read(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Form(id, JSON.parseObject(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The property at the end of a path through references ("acct.number"); an unknown field is
     * an error.
     */
    public static DynamicProperty property(DynamicObjectType type, String path) {
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if (property != null) {
                type = type(property.getRefEntity());
            }
            property = type.getProperty(segment);
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + segment + " (" + path + ")");
            }
        }
        return property;
    }

    /** Every entity has an id; an object value is an entry with its fields. */
    private static DynamicObjectType buildType(DynamicObjectType type, JSONObject fields) {
        String name = type.getName();
        if (!fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", "long", null, null));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                type.addProperty(new EntryProp(key, buildType(new EntryType(key), (JSONObject) field.getValue())));
                continue;
            }
            String spec = (String) field.getValue();
            int colon = spec.indexOf(':');
            String fieldType = colon < 0 ? spec : spec.substring(0, colon);
            String argument = colon < 0 ? null : spec.substring(colon + 1);
            DynamicObjectType itemType = null;
            if ("mulbasedata".equals(fieldType)) {
                itemType = new DynamicObjectType(key);
                itemType.addProperty(new DynamicProperty("id", "long", null, null));
                itemType.addProperty(new DynamicProperty("fbasedataid", "basedata", argument, null));
            } else if (!List.of("text", "largetext", "multilang", "integer", "long", "decimal", "date", "boolean", "combo", "mulcombo",
                    "basedata", "itemclasstype", "itemclass").contains(fieldType)) {
                throw new IllegalArgumentException(name + "." + key + ": unknown field type " + spec);
            }
            if ("id".equals(key) && "text".equals(fieldType)) {
                type.addProperty(new VarcharProp(key));
                continue;
            }
            type.addProperty("decimal".equals(fieldType) ? new DecimalProp(key) : "integer".equals(fieldType) ? new IntegerProp(key)
                    : "itemclasstype".equals(fieldType) ? new ItemClassTypeProp(key) : "combo".equals(fieldType) ? new ComboProp(key, argument)
                    : "itemclass".equals(fieldType) ? new ItemClassProp(key, argument)
                    : new DynamicProperty(key, fieldType, argument, itemType));
        }
        return type;
    }
}
