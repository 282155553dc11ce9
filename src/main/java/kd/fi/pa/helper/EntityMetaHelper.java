package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 实体元数据: the fields of an entity.
 */
public class EntityMetaHelper {

    /**
     * The fields of the entity's header, or of that entry, but the excluded ones and the entries:
     * each as {"shownumber": field}.
     */
    public static List<Map<String, String>> parseEntryEntityFields(IDataEntityType entityType, String entryKey, Set<String> excludeFields) {
        // A null entryKey lists the header's fields; otherwise the fields of the entry's row type.
        IDataEntityType fieldsType = entryKey == null ? entityType
                : ((DynamicProperty) entityType.getProperties().get(entryKey)).getItemType();
        List<Map<String, String>> fields = new ArrayList<>();
        for (IDataEntityProperty property : fieldsType.getProperties()) {
            // Entries are collections and are left out, but a multi-select base data field is also
            // a collection and is kept.
            if (((DynamicProperty) property).isCollection() && !"mulbasedata".equals(((DynamicProperty) property).getFieldType())
                    || excludeFields != null && excludeFields.contains(property.getName())) {
                continue;
            }
            Map<String, String> field = new HashMap<>();
            field.put("shownumber", property.getName());
            fields.add(field);
        }
        return fields;
    }
}
