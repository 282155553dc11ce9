// Stand-in for the platform's data model: the values of the open form, its header and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** A header field's value, or an entry field's value in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    /** The header property of that name, or null. */
    IDataEntityProperty getProperty(String key);

    /** Adds a row under a row of a tree entry, after that row's children, and returns its index. */
    int insertEntryRow(String entryKey, int parentRow);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    /** Until endInit, setting values fires no property change. */
    /** Whether the form's data is created or loaded. */
    boolean isDataLoaded();

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);
}
