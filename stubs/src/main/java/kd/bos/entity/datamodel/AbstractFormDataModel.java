// Stand-in for the platform's form data model base.
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    /** The row of the entry, or null when there is none at that index. */
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return rowIndex >= 0 && rowIndex < getEntryRowCount(entryKey) ? getEntryEntity(entryKey).get(rowIndex) : null;
    }

    /** Adds a row for each value the setter holds, with the values of its fields. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int rows = setter.getFields().values().stream().mapToInt(List::size).max().orElse(0);
        for (int i = 0; i < rows; i++) {
            int row = createNewEntryRow(entryKey);
            for (Map.Entry<String, List<Object>> field : setter.getFields().entrySet()) {
                if (i < field.getValue().size()) {
                    setValue(field.getKey(), field.getValue().get(i), row);
                }
            }
        }
    }
}
