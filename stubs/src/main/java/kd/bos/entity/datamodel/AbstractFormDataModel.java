// Stand-in for the platform's form data model base.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    /** The row of the entry, or null when there is none at that index. */
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return rowIndex >= 0 && rowIndex < getEntryRowCount(entryKey) ? getEntryEntity(entryKey).get(rowIndex) : null;
    }
}
