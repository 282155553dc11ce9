package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态分录: an entry grid whose columns are given at run time (PADynamicEntryFormPlugin), kept as
 * JSON: the data adjustment bill's adjust table (adjustjson_tag) and the grids of the source data
 * dialog.
 * <p>
 * Each column is a text array read by position: [0] type (1 base data, 2 assistant data, 3 text,
 * 4 date, 6 combo, 99 decimal), [1] key, [2] caption, [3] the base data entity of a type 1 column
 * (the assistant data group of a type 2 one; a measure's type), [4] must input, [5] enabled,
 * [6] visible, [7] filter and sort. A row of data holds a value for each column; dataStyle colours
 * cells ("key,row" to a colour), and supSonMap links a tree entry's child rows to their parent
 * (child row to parent row). A grid of a model's data table names the table (entityNumber), the
 * fields to query and its filter (qFilterStr, a serialized QFilter).
 */
public class PADynamicEntryDTO implements Serializable {
    /**
     * Kept at 1L so stored or serialized copies still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private boolean treeEntry;
    private boolean showSeq;
    private String entryKey;
    /**
     * Positions in each column array are fixed for every reader. A new property goes at the end,
     * because inserting one shifts the rest; [4] must input would become [5].
     */
    private String[][] columns;
    /**
     * data[r][c] is column c's value in row r, so every row follows the columns' order and length.
     */
    private Object[][] data;
    /**
     * Maps "key,row" to the cell's colour, e.g. "amount,3" for column amount in row 3.
     */
    private Map<String, String> dataStyle;
    /**
     * Maps each child row to its parent row. A child has one parent, while a parent with several
     * children is the value of several keys: {1=0, 2=0} hangs rows 1 and 2 under row 0.
     */
    private Map<Integer, Integer> supSonMap;
    /**
     * The inner maps are LinkedHashMaps, so their entries keep the order they were added in; a
     * plain map would lose that order.
     */
    private Map<String, LinkedHashMap<String, String>> dimEnumMap;
    private String entityNumber;
    private String fields;
    private String qFilterStr;

    /** For reading the JSON back. */
    public PADynamicEntryDTO() {
    }

    public PADynamicEntryDTO(boolean treeEntry, boolean showSeq, String entryKey, String[][] columns, Object[][] data,
            Map<String, String> dataStyle, Map<Integer, Integer> supSonMap, Map<String, LinkedHashMap<String, String>> dimEnumMap) {
        this.treeEntry = treeEntry;
        this.showSeq = showSeq;
        this.entryKey = entryKey;
        this.columns = columns;
        this.data = data;
        this.dataStyle = dataStyle;
        this.supSonMap = supSonMap;
        this.dimEnumMap = dimEnumMap;
    }

    /**
     * The shorter constructor leaves entityNumber, fields and qFilterStr null, so a grid built
     * with it names no table to query.
     */
    public PADynamicEntryDTO(boolean treeEntry, boolean showSeq, String entryKey, String[][] columns, Object[][] data,
            Map<String, String> dataStyle, Map<Integer, Integer> supSonMap, Map<String, LinkedHashMap<String, String>> dimEnumMap,
            String entityNumber, String fields, String qFilterStr) {
        this(treeEntry, showSeq, entryKey, columns, data, dataStyle, supSonMap, dimEnumMap);
        this.entityNumber = entityNumber;
        this.fields = fields;
        this.qFilterStr = qFilterStr;
    }

    public boolean isTreeEntry() {
        return treeEntry;
    }

    public void setTreeEntry(boolean treeEntry) {
        this.treeEntry = treeEntry;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * Returns the array itself, so a change made through it changes this DTO.
     */
    public String[][] getColumns() {
        return columns;
    }

    public void setColumns(String[][] columns) {
        this.columns = columns;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    public Map<String, String> getDataStyle() {
        return dataStyle;
    }

    public void setDataStyle(Map<String, String> dataStyle) {
        this.dataStyle = dataStyle;
    }

    public Map<Integer, Integer> getSupSonMap() {
        return supSonMap;
    }

    public void setSupSonMap(Map<Integer, Integer> supSonMap) {
        this.supSonMap = supSonMap;
    }

    public Map<String, LinkedHashMap<String, String>> getDimEnumMap() {
        return dimEnumMap;
    }

    public void setDimEnumMap(Map<String, LinkedHashMap<String, String>> dimEnumMap) {
        this.dimEnumMap = dimEnumMap;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getqFilterStr() {
        return qFilterStr;
    }

    public void setqFilterStr(String qFilterStr) {
        this.qFilterStr = qFilterStr;
    }
}
