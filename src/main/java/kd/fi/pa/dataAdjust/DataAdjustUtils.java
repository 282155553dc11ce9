package kd.fi.pa.dataAdjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 数据调整单 (pa_dataadjust): checks of a bill's adjust table (adjustjson_tag, one PADynamicEntryDTO)
 * against its model. The table's columns are the sequence (adjustseq), the data type
 * (adjustdatastate), a column for each dimension and ordinary measure of the model, then remark,
 * valid and id; a before-row ("调整前", gray) holds a row of the model's summary table, its id in
 * the last column.
 */
public class DataAdjustUtils {

    private static final String ADJUST_ENTITY = "pa_dataadjust";
    /** The columns of the adjust table that are not the model's. */
    private static final List<String> OWN_COLUMNS = Arrays.asList("adjustseq", "adjustdatastate", "remark", "valid", "id");

    /** The message that the bill's model has no data table (any more); null when it has. */
    public static String existDBTable(Object pkId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, ADJUST_ENTITY);
        if (bill == null) {
            // A missing bill gives no message.
            return null;
        }
        DynamicObject model = bill.getDynamicObject("analysismodel");
        String tableNumber = model == null ? null : model.getString("tablenumber");
        // The check runs against metadata, so a model whose table entity is gone leaves the bill
        // open only to deletion.
        if (StringUtils.isEmpty(tableNumber) || !MetadataDao.checkNumber(PACommonConstans.buildEntityName(tableNumber))) {
            return ResManager.loadKDString("调整单对应分析模型的数据表不存在，仅可删除。", "DataAdjustUtils_0", "fi-pa-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * The numbers of the bills whose adjust table has other dimension and measure columns, or
     * others in another order, than the dimensions and ordinary measures of the bill's model.
     */
    public static List<String> getWrongAdjustJsonDataBillno(Object[] ids) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.loadFromCache(ids, ADJUST_ENTITY).values()) {
            PADynamicEntryDTO table = adjustTable(bill);
            if (table == null || table.getColumns() == null) {
                continue;
            }
            List<String> billColumns = new ArrayList<>();
            for (String[] column : table.getColumns()) {
                // Each column holds its key at index 1. Dropping the own columns leaves the
                // model's columns in table order.
                if (!OWN_COLUMNS.contains(column[1])) {
                    billColumns.add(column[1]);
                }
            }
            // This is list equality: same names in the same order. A renamed, added, missing or
            // reordered dimension or measure marks the bill.
            if (!billColumns.equals(modelColumns(bill.get("analysismodel_id")))) {
                billnos.add(bill.getString("billno"));
            }
        }
        return billnos;
    }

    /**
     * The numbers of the bills with a before-row whose values no row of its model's summary table
     * holds any more (the row's id may have changed, as when the bill is opened).
     */
    public static List<String> getUnValidRowBillNo(Object[] ids) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.loadFromCache(ids, ADJUST_ENTITY).values()) {
            PADynamicEntryDTO table = adjustTable(bill);
            DynamicObject model = bill.getDynamicObject("analysismodel");
            if (table == null || table.getData() == null || model == null) {
                continue;
            }
            String entityNumber = PACommonConstans.buildEntityName(model.getString("tablenumber"));
            String[][] columns = table.getColumns();
            for (int row : getSourceDataRow(table.getDataStyle())) {
                // Besides the row's own values, a match must have collectstatus 1, situationtype
                // 0, and del other than 1.
                QFilter filter = new QFilter("collectstatus", "=", 1).and("situationtype", "=", 0).and("del", "!=", 1);
                for (int j = 0; j < columns.length; j++) {
                    if (!OWN_COLUMNS.contains(columns[j][1])) {
                        // The row is matched by value, not by stored id, so it still counts as
                        // found after its id changed.
                        filter.and(new QFilter(columns[j][1], "=", table.getData()[row][j]));
                    }
                }
                // One before-row without a match is enough to list the bill once, and the
                // remaining rows are not queried.
                if (isValidRowData(entityNumber, filter.toArray()) == null) {
                    billnos.add(bill.getString("billno"));
                    break;
                }
            }
        }
        return billnos;
    }

    /** The index of the status column (valid, or valid? in the modify dialog's result grid); -1 when the table has none. */
    public static int getValidFieldIndex(String[][] columns) {
        // Math.max picks whichever index exists. The result is -1 only when neither column is
        // present; when both are, the later one wins.
        return Math.max(columnIndex(columns, "valid"), columnIndex(columns, "valid?"));
    }

    /** The index of the id column. */
    public static int getIdFieldIndex(String[][] columns) {
        return columnIndex(columns, "id");
    }

    /** The before-rows: the rows whose data type is gray. */
    public static List<Integer> getSourceDataRow(Map<String, String> dataStyle) {
        List<Integer> rows = new ArrayList<>();
        if (dataStyle != null) {
            dataStyle.forEach((cell, color) -> {
                // Style keys have the form "column,row". For example, "adjustdatastate,3" coloured
                // gray marks row 3 as a before-row.
                String[] keyAndRow = cell.split(",");
                if ("adjustdatastate".equals(keyAndRow[0]) && "gray".equals(color)) {
                    rows.add(Integer.parseInt(keyAndRow[1]));
                }
            });
        }
        // The rows are sorted ascending whatever order the style map iterates in.
        rows.sort(null);
        return rows;
    }

    /** The id of the first row of the model's data table that passes the filters; null when none does. */
    public static DynamicObject isValidRowData(String entityNumber, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityNumber, "id", filters);
    }

    private static PADynamicEntryDTO adjustTable(DynamicObject bill) {
        String json = bill.getString("adjustjson_tag");
        if (StringUtils.isBlank(json)) {
            return null;
        }
        List<PADynamicEntryDTO> tables = JSON.parseObject(json, new TypeReference<List<PADynamicEntryDTO>>() {
        });
        // Only the first table in the list is checked. Blank JSON or an empty list gives null, and
        // the bill is skipped.
        return tables == null || tables.isEmpty() ? null : tables.get(0);
    }

    /** The numbers of the model's dimensions and ordinary measures, lower case, as the adjust table names its columns. */
    private static List<String> modelColumns(Object modelId) {
        Map<String, DynamicObject[]> dimensionsAndMeasures = PAAnalysisModelHelper.queryDimensionAndMeasureById(modelId);
        List<String> columns = new ArrayList<>();
        for (DynamicObject dimension : dimensionsAndMeasures.get("dimensionmapentry")) {
            // Lower-casing uses Locale.ENGLISH so the result does not depend on the server's
            // default locale.
            columns.add(dimension.getString("number").toLowerCase(Locale.ENGLISH));
        }
        for (DynamicObject measure : dimensionsAndMeasures.get("measuremapentry")) {
            // Only ordinary measures are adjust columns; other measure types are left out of the
            // comparison.
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                columns.add(measure.getString("number").toLowerCase(Locale.ENGLISH));
            }
        }
        return columns;
    }

    private static int columnIndex(String[][] columns, String key) {
        for (int i = 0; i < columns.length; i++) {
            if (key.equals(columns[i][1])) {
                return i;
            }
        }
        return -1;
    }
}
