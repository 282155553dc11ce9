/*
 * Builds and reads the Excel workbook of one analysis model's share factor values, and stores each
 * built file in the temp-file cache, returning its URL. createWorkbook writes the four header rows
 * that the export and the template share; exportData then adds one row for each entry row of each
 * factor, turning stored ids back into numbers. importData finds columns by the keys in the key
 * row, not by position, and resolves each row's factor, period, dimension values and value. It
 * collects errors per row instead of stopping. Valid rows update or add entries on factors cached
 * for the run, and every changed factor is saved in one call at the end.
 */
package kd.fi.pa.export.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * 分摊因子导入导出: the Excel file of an analysis model's share factor values. Its sheet has four
 * header rows: the model (number, name), the column keys (factor, period, the numbers of the
 * model's dimensions a factor can take, value), their captions and what to enter; each row below
 * is one value of a factor: the factor's number, the period's number, each dimension's value (the
 * number of a base data or assistant data row, an enum value or a text) and the value.
 */
public class ShareFactorExportHandler {

    /**
     * Data rows start at sheet row index 4. importData keys its errors from there, so error key 0
     * is the first data row, and the duplicate message adds HEADER_ROWS + 1 to give the row number
     * a spreadsheet shows (key 0 is row 5).
     */
    private static final int HEADER_ROWS = 4;
    /**
     * Only this header row is read back on import: readColumns finds each column by its key here.
     * Columns can be reordered, and the caption and hint rows (indexes 2 and 3) edited, without
     * effect.
     */
    private static final int KEY_ROW = 1;
    private static final String FACTOR = "factor";
    private static final String PERIOD = "period";
    /**
     * VALUE is both the key of the last column and the name of the entry row's value field, which
     * is read and written below.
     */
    private static final String VALUE = "value";
    /** The error key of what is wrong with the whole file, not one of its rows. */
    private static final int FILE_ERROR = -1;
    private static final int TEMP_FILE_TIMEOUT = 2 * 60 * 60;

    /** The file of the factors' values; its temp-file URL. */
    public String exportData(ExportParam param) {
        DynamicObject model = param.getAnalysisModel();
        // createWorkbook builds the header from getFactorDimensions, and the loop below calls it
        // again for the same list. Dimension i therefore lands in column i + 2 under its own key,
        // and both calls must see the same order.
        Workbook workbook = createWorkbook(model);
        Sheet sheet = workbook.getSheetAt(0);
        List<DynamicObject> dimensions = getFactorDimensions(model);
        String periodEntity = FormPluginUtil.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
        // Sorting a copy leaves the caller's array in its order. Factors come out ordered by
        // number, each with its entry rows in stored order.
        DynamicObject[] factors = param.getShareFactors().clone();
        Arrays.sort(factors, Comparator.comparing(factor -> factor.getString("number")));
        int rowIndex = HEADER_ROWS;
        for (DynamicObject factor : factors) {
            // Each entry row becomes one sheet row, so a factor with no entry rows writes nothing.
            for (DynamicObject entryRow : factor.getDynamicObjectCollection("share_factor_entry")) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(factor.getString("number"));
                Map<String, Object> values = new HashMap<>();
                String json = entryRow.getString("dimensionjson_tag");
                // An empty or missing dimensionjson_tag leaves the map empty, so only the factor
                // number and value cells are written.
                if (json != null && !json.isEmpty()) {
                    JSON.parseArray(json, ShareFactorDimensionDTO.class).forEach(dto -> values.put(dto.getNumber(), dto.getValue()));
                }
                // A row whose JSON has no period value leaves column 1 blank.
                if (values.get(PERIOD) != null) {
                    row.createCell(1).setCellValue(getNumber(periodEntity, values.get(PERIOD)));
                }
                // A dimension the factor does not take has no value in the JSON, so its cell stays
                // blank. Import reads only the factor's own dimensions, so these blanks are not
                // errors.
                for (int i = 0; i < dimensions.size(); i++) {
                    DynamicObject dimension = dimensions.get(i);
                    Object value = values.get(dimension.getString("number"));
                    if (value != null) {
                        row.createCell(i + 2).setCellValue(toText(dimension, value));
                    }
                }
                BigDecimal value = entryRow.getBigDecimal(VALUE);
                // The value column follows the last dimension column: with three dimensions it is
                // column 5. A null value is written as 0.
                row.createCell(dimensions.size() + 2).setCellValue(value == null ? 0D : value.doubleValue());
            }
        }
        // The file name carries the model number, e.g. 分摊因子_M01.xlsx for model M01.
        return saveAsTempFile(workbook, String.format(ResManager.loadKDString("分摊因子_%s.xlsx", "ShareFactorExportHandler_0",
                "fi-pa-formplugin", new Object[0]), model.getString("number")));
    }

    /** The empty file to fill in for an import; its temp-file URL. */
    public String downloadTemplate(ExportParam param) {
        DynamicObject model = param.getAnalysisModel();
        // Writes only the header rows; the param's share factors are not read.
        return saveAsTempFile(createWorkbook(model), String.format(ResManager.loadKDString("分摊因子导入模板_%s.xlsx",
                "ShareFactorExportHandler_1", "fi-pa-formplugin", new Object[0]), model.getString("number")));
    }

    /**
     * Imports the rows of the file into the factors they name: a value takes the place of the
     * stored one of the same period and dimension values, or joins the factor's values. A row
     * with an error is left out; the others are saved.
     *
     * @return the message to show, the operation result with the ids of the saved factors, and
     *         the errors by data row (0 for the first row under the header; -1 for the file)
     */
    public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile file, ExportParam param) {
        DynamicObject model = param.getAnalysisModel();
        OperationResult result = new OperationResult();
        Map<Integer, List<String>> errors = new LinkedHashMap<>();
        Sheet sheet;
        // Any IOException or RuntimeException while reading the workbook, such as a file that is
        // not .xlsx, ends the import before any row is read. The only error is then the one under
        // key -1.
        try (Workbook workbook = new XSSFWorkbook(file.getInputStream())) {
            sheet = workbook.getSheetAt(0);
        } catch (IOException | RuntimeException e) {
            errors.put(FILE_ERROR, List.of(ResManager.loadKDString("文件不是有效的Excel文件，请使用导入模板。", "ShareFactorExportHandler_2",
                    "fi-pa-formplugin", new Object[0])));
            return new ThreeValueTuple<>(failedMessage(), result, errors);
        }
        Map<String, Integer> columns = readColumns(sheet);
        // The file must carry this model's number in cell B1 (row 0, column 1, as createWorkbook
        // writes it) and have the factor and value keys. Period and dimension columns may be
        // absent; rows that need them then fail as empty.
        if (!model.getString("number").equals(getText(sheet.getRow(0), 1)) || !columns.containsKey(FACTOR) || !columns.containsKey(VALUE)) {
            errors.put(FILE_ERROR, List.of(String.format(ResManager.loadKDString("文件不是分析模型[%s]的导入模板。", "ShareFactorExportHandler_3",
                    "fi-pa-formplugin", new Object[0]), model.getString("number"))));
            return new ThreeValueTuple<>(failedMessage(), result, errors);
        }
        // Factors by number, each loaded on first use. Every row of one factor writes into the
        // same object, which is the one saved.
        Map<String, DynamicObject> factors = new LinkedHashMap<>();
        // Maps factor number plus value key to the data row that first used it, to catch two rows
        // of the file for the same factor entry.
        Map<String, Integer> combinations = new HashMap<>();
        // The factors with at least one written row, each held once, in first-write order for the
        // save.
        Map<String, DynamicObject> changed = new LinkedHashMap<>();
        int imported = 0;
        int rowCount = 0;
        for (int rowIndex = HEADER_ROWS; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            // Blank rows are skipped and not counted in rowCount. dataRow still follows the sheet
            // row, so error keys stay aligned with the file.
            if (isBlank(row)) {
                continue;
            }
            rowCount++;
            int dataRow = rowIndex - HEADER_ROWS;
            List<String> rowErrors = new ArrayList<>();
            // The value is read even when the factor is unknown, so a row reports all its errors
            // together. Dimensions depend on the factor's type and dimension list, so they are
            // read only when the factor was found.
            DynamicObject factor = findFactor(model, getText(row, columns.get(FACTOR)), factors, rowErrors);
            BigDecimal value = readValue(getText(row, columns.get(VALUE)), rowErrors);
            List<ShareFactorDimensionDTO> dimensionValues = factor == null ? null : readDimensions(model, factor, row, columns, rowErrors);
            // With no errors, the factor was found and dimensionValues is set.
            if (rowErrors.isEmpty()) {
                // The same key as the factor card's save: the period's id first, then each
                // dimension's value in the factor's order.
                StringBuilder key = new StringBuilder();
                dimensionValues.forEach(dto -> key.append(',').append(dto.getValue()));
                // For example, period id 1001 followed by dimension values 2002 and A gives
                // 1001,2002,A. A factor with no period and no dimensions gets an empty key.
                String valuePks = key.length() > 0 ? key.substring(1) : "";
                // A repeat reports the earlier row's spreadsheet number: a first use at data row 0
                // shows as row 5. Only rows free of other errors register here, so a later row
                // that repeats a failed row is still written.
                Integer first = combinations.putIfAbsent(factor.getString("number") + "|" + valuePks, dataRow);
                if (first != null) {
                    rowErrors.add(String.format(ResManager.loadKDString("期间+维度组合与第%d行重复。", "ShareFactorExportHandler_4",
                            "fi-pa-formplugin", new Object[0]), first + HEADER_ROWS + 1));
                } else {
                    // A key equal to a stored entry's value_pks_tag replaces that entry's value
                    // instead of adding a row.
                    writeValue(factor, valuePks, dimensionValues, value);
                    changed.put(factor.getString("number"), factor);
                    imported++;
                }
            }
            if (!rowErrors.isEmpty()) {
                errors.put(dataRow, rowErrors);
            }
        }
        // Only a file with no data rows returns here without saving. If every row failed, changed
        // is empty and success is set false below.
        if (rowCount == 0) {
            errors.put(FILE_ERROR, List.of(ResManager.loadKDString("文件中没有数据。", "ShareFactorExportHandler_5", "fi-pa-formplugin",
                    new Object[0])));
            return new ThreeValueTuple<>(failedMessage(), result, errors);
        }
        // There is one save after all rows, so rows with errors never keep the valid ones from
        // being stored.
        SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        changed.values().forEach(factor -> result.getSuccessPkIds().add(factor.getPkValue()));
        result.setSuccess(imported > 0);
        // The failed count is every counted row that was not written, duplicates included: 10 rows
        // with 7 imported give 3 failed.
        String message = String.format(ResManager.loadKDString("共%d行，成功导入%d行，失败%d行。", "ShareFactorExportHandler_6", "fi-pa-formplugin",
                new Object[0]), rowCount, imported, rowCount - imported);
        return new ThreeValueTuple<>(message, result, errors);
    }

    private static String failedMessage() {
        return ResManager.loadKDString("导入失败。", "ShareFactorExportHandler_7", "fi-pa-formplugin", new Object[0]);
    }

    /** The model's dimensions a factor can take: neither its period nor a period or date dimension. */
    private static List<DynamicObject> getFactorDimensions(DynamicObject model) {
        List<DynamicObject> dimensions = new ArrayList<>();
        for (DynamicObject dimensionRow : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            DimensionTypeEnum type = dimension == null ? DimensionTypeEnum.NOTHING : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // Left out are a row marked as the necessary period, a period or date typed dimension,
            // and a row with no dimension or an unknown dimensiontype (getEnum gives NOTHING). The
            // period has its own column instead.
            if (!DimensionNecessityEnum.PERIOD.getCode().equals(dimensionRow.getString("necessity_dim"))
                    && type != DimensionTypeEnum.PERIOD && type != DimensionTypeEnum.DATE && type != DimensionTypeEnum.NOTHING) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /** The sheet with its header rows. */
    private static Workbook createWorkbook(DynamicObject model) {
        List<DynamicObject> dimensions = getFactorDimensions(model);
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("分摊因子", "ShareFactorExportHandler_8", "fi-pa-formplugin", new Object[0]));
        // Keys, captions and hints are built in step, so column i means the same thing in header
        // rows 1, 2 and 3: factor, period, each dimension, then value.
        List<String> keys = new ArrayList<>(List.of(FACTOR, PERIOD));
        List<String> captions = new ArrayList<>(List.of(
                ResManager.loadKDString("分摊因子编码", "ShareFactorExportHandler_9", "fi-pa-formplugin", new Object[0]),
                ResManager.loadKDString("期间", "ShareFactorExportHandler_10", "fi-pa-formplugin", new Object[0])));
        List<String> hints = new ArrayList<>(List.of(
                ResManager.loadKDString("必填", "ShareFactorExportHandler_11", "fi-pa-formplugin", new Object[0]),
                ResManager.loadKDString("期间因子必填，期间编码", "ShareFactorExportHandler_12", "fi-pa-formplugin", new Object[0])));
        for (DynamicObject dimension : dimensions) {
            keys.add(dimension.getString("number"));
            captions.add(dimension.getString("name"));
            // getEnum never returns null, so an unknown type reaches the default branch and gets
            // the number hint, as base data and assistant data do.
            switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
                case DENUMS:
                    hints.add(ResManager.loadKDString("因子所选维度必填，枚举值", "ShareFactorExportHandler_13", "fi-pa-formplugin", new Object[0]));
                    break;
                case OTHER:
                    hints.add(ResManager.loadKDString("因子所选维度必填，文本", "ShareFactorExportHandler_14", "fi-pa-formplugin", new Object[0]));
                    break;
                default:
                    hints.add(ResManager.loadKDString("因子所选维度必填，编码", "ShareFactorExportHandler_15", "fi-pa-formplugin", new Object[0]));
                    break;
            }
        }
        keys.add(VALUE);
        captions.add(ResManager.loadKDString("因子值", "ShareFactorExportHandler_16", "fi-pa-formplugin", new Object[0]));
        hints.add(ResManager.loadKDString("必填，数值", "ShareFactorExportHandler_17", "fi-pa-formplugin", new Object[0]));
        // Cell B1 holds the model number that importData checks before reading any rows.
        writeRow(sheet, 0, List.of(ResManager.loadKDString("分析模型", "ShareFactorExportHandler_18", "fi-pa-formplugin", new Object[0]),
                model.getString("number"), model.getString("name")));
        writeRow(sheet, KEY_ROW, keys);
        writeRow(sheet, 2, captions);
        writeRow(sheet, 3, hints);
        return workbook;
    }

    private static void writeRow(Sheet sheet, int rowIndex, List<String> texts) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < texts.size(); i++) {
            row.createCell(i).setCellValue(texts.get(i));
        }
    }

    private static String saveAsTempFile(Workbook workbook, String name) {
        // The try closes the workbook it is given, so the workbook cannot be used after this call.
        // The whole file is held as bytes in memory before it is stored.
        try (Workbook closing = workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            closing.write(out);
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, TEMP_FILE_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The number of the row of that id, or the id when the row is gone. */
    private static String getNumber(String entity, Object id) {
        // A row that is gone exports its raw id instead, which import then looks up as a number.
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        return row == null ? String.valueOf(id) : row.getString("number");
    }

    /** A dimension value as the file shows it: the number of a base data or assistant data row, else the value. */
    private static String toText(DynamicObject dimension, Object value) {
        // Enum and text values are written as stored, the form readDimensions reads back.
        switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case DATABASE:
            case ASSISTANTDATA:
                return getNumber(PADimensionHelper.getDimensionSource(dimension), value);
            default:
                return String.valueOf(value);
        }
    }

    /** The columns by their keys in the key row. */
    private static Map<String, Integer> readColumns(Sheet sheet) {
        Map<String, Integer> columns = new HashMap<>();
        Row keys = sheet.getRow(KEY_ROW);
        if (keys != null) {
            // getLastCellNum is one past the last cell, or -1 for a row with no cells, which skips
            // the loop. A key found twice keeps its rightmost column.
            for (int i = 0; i < keys.getLastCellNum(); i++) {
                String key = getText(keys, i);
                if (!key.isEmpty()) {
                    columns.put(key, i);
                }
            }
        }
        return columns;
    }

    private static String getText(Row row, Integer column) {
        Cell cell = row == null || column == null ? null : row.getCell(column);
        // DataFormatter gives the text as the cell displays it, so a formatted number may carry
        // thousands separators, which readValue strips. Trimming makes a cell of spaces read as
        // empty.
        return cell == null ? "" : new DataFormatter().formatCellValue(cell).trim();
    }

    private static boolean isBlank(Row row) {
        if (row == null) {
            return true;
        }
        // One non-empty cell makes the row a data row; a null row or a row of empty cells is
        // blank.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            if (!getText(row, i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The factor of that number in the model, loaded once for all its rows; null with an error when there is none. */
    private static DynamicObject findFactor(DynamicObject model, String number, Map<String, DynamicObject> factors, List<String> rowErrors) {
        if (number.isEmpty()) {
            rowErrors.add(ResManager.loadKDString("分摊因子编码不能为空。", "ShareFactorExportHandler_19", "fi-pa-formplugin", new Object[0]));
            return null;
        }
        // computeIfAbsent records no mapping when the lookup returns null, so an unknown number is
        // queried again on each row that names it. The filter limits the match to this model's
        // factors.
        DynamicObject factor = factors.computeIfAbsent(number, key -> BusinessDataServiceHelper.loadSingle("pa_sharefactor",
                new QFilter[] {new QFilter("number", QCP.equals, key), new QFilter("analysis_model", QCP.equals, model.getPkValue())}));
        if (factor == null) {
            factors.remove(number);
            rowErrors.add(String.format(ResManager.loadKDString("分析模型下不存在分摊因子[%s]。", "ShareFactorExportHandler_20", "fi-pa-formplugin",
                    new Object[0]), number));
        }
        return factor;
    }

    private static BigDecimal readValue(String text, List<String> rowErrors) {
        if (text.isEmpty()) {
            rowErrors.add(ResManager.loadKDString("因子值不能为空。", "ShareFactorExportHandler_21", "fi-pa-formplugin", new Object[0]));
            return null;
        }
        try {
            // Commas are removed first, so 1,234.50 reads as 1234.50. Any other text BigDecimal
            // cannot read is an error.
            return new BigDecimal(text.replace(",", ""));
        } catch (NumberFormatException e) {
            rowErrors.add(String.format(ResManager.loadKDString("因子值[%s]不是数值。", "ShareFactorExportHandler_22", "fi-pa-formplugin",
                    new Object[0]), text));
            return null;
        }
    }

    /**
     * The period (for a period factor) and the value of each dimension the factor takes, as the
     * factor card keeps them: a row's id, or an enum value or text.
     */
    private static List<ShareFactorDimensionDTO> readDimensions(DynamicObject model, DynamicObject factor, Row row,
            Map<String, Integer> columns, List<String> rowErrors) {
        List<ShareFactorDimensionDTO> values = new ArrayList<>();
        // Only a factor whose factortype is the period code needs a period; for other factors the
        // period column is ignored.
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(factor.getString("factortype"))) {
            String text = getText(row, columns.get(PERIOD));
            String periodEntity = FormPluginUtil.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
            // The period is looked up by number in the model's period entity, with no further
            // filter.
            Object periodId = text.isEmpty() ? null : findId(periodEntity, text, null);
            if (text.isEmpty()) {
                rowErrors.add(ResManager.loadKDString("期间不能为空。", "ShareFactorExportHandler_23", "fi-pa-formplugin", new Object[0]));
            } else if (periodId == null) {
                rowErrors.add(String.format(ResManager.loadKDString("期间[%s]不存在。", "ShareFactorExportHandler_24", "fi-pa-formplugin",
                        new Object[0]), text));
            } else {
                // Stored under the key period, the key exportData reads back into column 1, with
                // the type of the model's period dimension.
                values.add(new ShareFactorDimensionDTO(PERIOD, FormPluginUtil.getDimensionTypeEnumByModelAndDim(model,
                        DimensionNecessityEnum.PERIOD.getCode()), periodId));
            }
        }
        // Only the dimensions the factor takes are read, in the factor's own order, which fixes
        // the order of the value key. The row's other dimension columns are ignored.
        for (DynamicObject link : factor.getDynamicObjectCollection("dimension")) {
            DynamicObject dimension = link.getDynamicObject("fbasedataid");
            String number = dimension.getString("number");
            // A dimension with no column in the file reads as empty and fails like an empty cell.
            String text = getText(row, columns.get(number));
            if (text.isEmpty()) {
                rowErrors.add(String.format(ResManager.loadKDString("维度[%s]不能为空。", "ShareFactorExportHandler_25", "fi-pa-formplugin",
                        new Object[0]), dimension.getString("name")));
                continue;
            }
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            Object value;
            switch (type) {
                case DATABASE:
                case ASSISTANTDATA:
                    // The number must exist in the dimension's source and pass its group filter;
                    // otherwise the value is null and reported.
                    value = findId(PADimensionHelper.getDimensionSource(dimension), text, PADimensionHelper.getDimGroupFilter(dimension));
                    break;
                case DENUMS:
                    // An enum value must equal one of the dimension's listed values exactly, case
                    // included; the text itself is stored.
                    value = dimension.getDynamicObjectCollection("entryentityenums").stream()
                            .anyMatch(item -> text.equals(item.getString("value"))) ? text : null;
                    break;
                default:
                    // Any other type keeps the text as it is, so it never fails here.
                    value = text;
                    break;
            }
            if (value == null) {
                rowErrors.add(String.format(ResManager.loadKDString("维度[%s]的值[%s]不存在。", "ShareFactorExportHandler_26", "fi-pa-formplugin",
                        new Object[0]), dimension.getString("name"), text));
            } else {
                values.add(new ShareFactorDimensionDTO(number, type, value));
            }
        }
        return values;
    }

    /** The id of the row of that number that passes the filter, or null. */
    private static Object findId(String entity, String number, QFilter filter) {
        QFilter byNumber = new QFilter("number", QCP.equals, number);
        // Only the id field is fetched; without a filter, the number alone picks the row.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter == null ? byNumber.toArray() : new QFilter[] {byNumber, filter});
        return row == null ? null : row.get("id");
    }

    /** Sets the value of the factor's row of those period and dimension values, or adds the row. */
    private static void writeValue(DynamicObject factor, String valuePks, List<ShareFactorDimensionDTO> dimensionValues, BigDecimal value) {
        // The first entry whose value_pks_tag equals the key is updated. A new entry takes the
        // key, so a later row of the same import finds it.
        DynamicObject entryRow = factor.getDynamicObjectCollection("share_factor_entry").stream()
                .filter(stored -> valuePks.equals(stored.getString("value_pks_tag"))).findFirst().orElse(null);
        if (entryRow == null) {
            entryRow = factor.getDynamicObjectCollection("share_factor_entry").addNew();
            entryRow.set("value_pks_tag", valuePks);
        }
        entryRow.set(VALUE, value);
        // The JSON is rewritten even for an existing entry, so it matches the values just
        // imported.
        entryRow.set("dimensionjson_tag", JSON.toJSONString(dimensionValues));
    }
}
