// Stand-in internals: the data model of an open form; setting a value converts it and fires propertyChanged.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel {

    private MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;
    private boolean dataChanged;
    private boolean dataLoaded;

    FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    /** The type a plug-in gave in getEntityType: the model starts anew on it. */
    void setType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    void setDataLoaded() {
        dataLoaded = true;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject row = getEntryEntity(entry, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** "x_id" sets reference x by its id. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject holder = entry == null ? dataEntity : getEntryEntity(entry).get(rowIndex);
        DynamicProperty property = fieldOf(holder.getDynamicObjectType(), key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        Object oldValue = holder.get(property.getName());
        Object newValue = Values.convert(property, value, holder);
        holder.set(property.getName(), newValue);
        dataChanged = true;
        if (!init && (property.isCollection() || !Values.same(oldValue, newValue))) {
            ChangeData change = new ChangeData(entry == null ? 0 : rowIndex, holder, oldValue, newValue);
            view.fire(plugin -> plugin.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change})));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // In this stub includeEntry is ignored, and the same entity, with its entry rows, comes
        // back either way; on the platform, passing false may give the data package without its
        // entry rows loaded.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getProperty(key);
    }

    /** The row goes after the parent and the rows under it (their pid the id of the parent or of one of them). */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        boolean tree = rows.getDynamicObjectType().getProperty("pid") != null;
        Set<String> family = new HashSet<>();
        family.add(String.valueOf(rows.get(parentRow).get("id")));
        int index = parentRow + 1;
        while (tree && index < rows.size() && family.contains(String.valueOf(rows.get(index).get("pid")))) {
            family.add(String.valueOf(rows.get(index++).get("id")));
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setParent(dataEntity);
        rows.add(index, row);
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(Locale.ROOT), 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        // init mode is one switch, not a counted level: endInit ends it however often it was begun
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /**
     * The entry whose rows hold the field, or null for a header field. The header's id is no
     * field: an entry field named id that a plug-in gave the rows in place of their own id is found.
     */
    String entryOf(String key) {
        boolean header = fieldOf(type, key) != null;
        for (Object item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            DynamicProperty field = "entry".equals(property.getFieldType()) ? fieldOf(property.getItemType(), key) : null;
            if (field != null && (!header || "id".equalsIgnoreCase(key) && !"long".equals(field.getFieldType()))) {
                return property.getName();
            }
        }
        return null;
    }

    /** The field of that key, or for "x_id" the field x; null if the type has neither. */
    private static DynamicProperty fieldOf(DynamicObjectType type, String key) {
        DynamicProperty named = type.getProperty(key);
        return named != null || !key.toLowerCase(Locale.ROOT).endsWith("_id") ? named
                : type.getProperty(key.substring(0, key.length() - 3));
    }
}
