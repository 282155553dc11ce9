// Stand-in for the platform's entity type helper: the filter columns of an entity's fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterMetadata;
import standin.Metadata;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return createFilterColumns(entityType, false);
    }

    /**
     * A column for each text, number and date field but the id, and for each such field of the entity that
     * a base data field refers to ("acct.number"); each column map is new and may be changed.
     */
    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean onlyEntry) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Object item : entityType.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if ("basedata".equals(property.getFieldType()) || "mulbasedata".equals(property.getFieldType())) {
                DynamicObjectType refType = Metadata.type(property.getRefEntity());
                for (Object refItem : refType.getProperties()) {
                    addColumn(columns, entityType, property.getName() + "." + ((DynamicProperty) refItem).getName(), (DynamicProperty) refItem);
                }
            } else {
                addColumn(columns, entityType, property.getName(), property);
            }
        }
        return columns;
    }

    private static void addColumn(List<Map<String, Object>> columns, MainEntityType entityType, String fieldName, DynamicProperty property) {
        if ("id".equalsIgnoreCase(property.getName())) {
            return;
        }
        String group;
        String type;
        switch (property.getFieldType()) {
            case "text":
            case "largetext":
            case "combo":
                group = "0";
                type = "text";
                break;
            case "integer":
            case "long":
            case "decimal":
                group = "1";
                type = "number";
                break;
            case "date":
                group = "2";
                type = "date";
                break;
            default:
                return;
        }
        Map<String, Object> column = new HashMap<>();
        column.put("entryEntity", entityType.getName());
        column.put("fieldName", fieldName);
        column.put("fieldCaption", fieldName);
        column.put("compareGroupID", group + ",");
        column.put("compareTypes", new ArrayList<CompareTypeDto>(FilterMetadata.get().getCompareTypes(group)));
        column.put("type", type);
        columns.add(column);
    }
}
