// Stand-in for the platform's data entity state: for an entry that a grid pages itself, the rows in all, the page size and the first row loaded.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> rowCounts = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();
    private final Map<String, Integer> startRowIndexes = new HashMap<>();

    /** The rows of the entry in all; null when the entry holds them all. */
    public Integer getEntryRowCount(String entryKey) {
        return rowCounts.get(entryKey.toLowerCase(Locale.ROOT));
    }

    public void setEntryRowCount(String entryKey, int count) {
        rowCounts.put(entryKey.toLowerCase(Locale.ROOT), count);
    }

    public Integer getEntryPageSize(String entryKey) {
        return pageSizes.get(entryKey.toLowerCase(Locale.ROOT));
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        pageSizes.put(entryKey.toLowerCase(Locale.ROOT), pageSize);
    }

    public Integer getEntryStartRowIndex(String entryKey) {
        return startRowIndexes.get(entryKey.toLowerCase(Locale.ROOT));
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        startRowIndexes.put(entryKey.toLowerCase(Locale.ROOT), startRowIndex);
    }
}
