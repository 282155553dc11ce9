package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 分析模型 (pa_analysismodel): its dimensions (dimension_entry) and measures (measure_entry), and the
 * fields they give its data table.
 */
public class PAAnalysisModelHelper {

    public static DynamicObject loadAnalysisModel(Object modelId) {
        // Loads from the store, while loadAnalysisModelFromCache reads the cache.
        return BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
    }

    public static DynamicObject loadAnalysisModelFromCache(Object modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
    }

    /**
     * The model's dimensions ("dimensionmapentry") and measures ("measuremapentry"), in the
     * model's order; both empty for a model not stored.
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object modelId) {
        Map<String, DynamicObject[]> columns = new LinkedHashMap<>();
        DynamicObject model = loadAnalysisModelFromCache(modelId);
        // The dimensions key is put first, and each array keeps the entry order of the model.
        columns.put("dimensionmapentry", model == null ? new DynamicObject[0] : model.getDynamicObjectCollection("dimension_entry").stream()
                .map(row -> row.getDynamicObject("dimension")).toArray(DynamicObject[]::new));
        columns.put("measuremapentry", model == null ? new DynamicObject[0] : model.getDynamicObjectCollection("measure_entry").stream()
                .map(row -> row.getDynamicObject("measure")).toArray(DynamicObject[]::new));
        return columns;
    }

    /**
     * One page of the rows of a model's summary table that pass the filters, by id: a value for
     * each column (a dynamic entry's columns, see PADynamicEntryDTO), a base data or assistant
     * data column's value as the row it refers to. Page startPageIndex (from 0) of pageRows rows,
     * or every row when pageRows is not above 0.
     */
    public static Object[][] queryModelSumPage(String[][] columns, String entityNumber, String fields, QFilter[] filters,
            int startPageIndex, int pageRows) {
        // Every matching row is read and the page is cut in memory; ordering by id keeps the pages
        // stable between calls.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, fields, filters, "id");
        // For example, 25 rows with pageRows 10: page 2 is rows 20 to 24 (5 rows), and page 3
        // starts at 25, giving an empty array.
        int from = pageRows > 0 ? Math.min(rows.size(), startPageIndex * pageRows) : 0;
        int to = pageRows > 0 ? Math.min(rows.size(), from + pageRows) : rows.size();
        Object[][] data = new Object[to - from][];
        for (int i = from; i < to; i++) {
            DynamicObject row = rows.get(i);
            Object[] values = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) {
                // A column is {type, field, ..., entity}: [0] is the type, [1] the row's field,
                // [3] the entity a type "1" column refers to.
                Object value = row.get(columns[j][1]);
                String type = columns[j][0];
                if ("1".equals(type) || "2".equals(type)) {
                    // A null or 0 value means no row is referred to, so it stays null. Type "1"
                    // loads from the column's entity and type "2" from the assistant data details.
                    value = value == null || "0".equals(value.toString()) ? null
                            : BusinessDataServiceHelper.loadSingleFromCache(value, "1".equals(type) ? columns[j][3] : "bos_assistantdata_detail");
                }
                values[j] = value;
            }
            data[i - from] = values;
        }
        return data;
    }

    /** How many rows of a model's summary table pass the filters. */
    public static int countModelSum(String entityNumber, QFilter[] filters) {
        // Counts by reading the id of every matching row.
        return QueryServiceHelper.query(entityNumber, "id", filters).size();
    }

    /** The id and name of the models of those systems, by number. */
    public static DynamicObjectCollection queryModelByAnaSystem(Object[] systemIds) {
        // The models come ordered by number.
        return QueryServiceHelper.query("pa_analysismodel", "id,name",
                new QFilter("analysis_system", QCP.in, Arrays.asList(systemIds)).toArray(), "number");
    }

    /** One row for each dimension of the model, its id as "dimension.id". */
    public static DynamicObjectCollection queryModelDimensions(long modelId) {
        // The query spreads over the entry, so it gives one row for each dimension entry of the
        // model.
        return QueryServiceHelper.query("pa_analysismodel", "dimension_entry.dimension.id as dimension.id",
                new QFilter("id", QCP.equals, modelId).toArray());
    }

    /** One row for each measure of the model, its id as "measure.id". */
    public static DynamicObjectCollection queryModelMeasures(long modelId) {
        return QueryServiceHelper.query("pa_analysismodel", "measure_entry.measure.id as measure.id",
                new QFilter("id", QCP.equals, modelId).toArray());
    }

    /** The number of the model's organization dimension; null when it has none. */
    public static String getOrgDimNum(DynamicObject analysisModel) {
        if (analysisModel == null) {
            return null;
        }
        // The first organization row wins; a row without a dimension is skipped.
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && DimensionNecessityEnum.ORG.getCode().equals(row.getString("necessity_dim"))) {
                return dimension.getString("number");
            }
        }
        return null;
    }

    /**
     * The model's period dimension: a row with the dimension's type, source, id and number, as
     * "dimension_entry.dimension.dimensiontype", "dimension_entry.dimension.dimensionsource",
     * "dimension_entry.dimension.id" and "dimension_entry.dimension.number"; null when it has none.
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        // The selected field names are also the keys of the returned row.
        return queryModelNecessityDimension(modelId, DimensionNecessityEnum.PERIOD,
                "dimension_entry.dimension.dimensiontype,dimension_entry.dimension.dimensionsource,"
                        + "dimension_entry.dimension.id,dimension_entry.dimension.number");
    }

    /**
     * The model's account dimension: a row with its id and number, as "dimension_entry.dimension.id"
     * and "dimension_entry.dimension.number"; null when it has none.
     */
    public static DynamicObject queryModelNecessityAccountDimension(Long modelId) {
        return queryModelNecessityDimension(modelId, DimensionNecessityEnum.ACCOUNT,
                "dimension_entry.dimension.id,dimension_entry.dimension.number");
    }

    /**
     * The model's organization dimension: a row with its id and number, as
     * "dimension_entry.dimension.id" and "dimension_entry.dimension.number"; null when it has none.
     */
    public static DynamicObject queryModelNecessityOrgDimension(Long modelId) {
        return queryModelNecessityDimension(modelId, DimensionNecessityEnum.ORG,
                "dimension_entry.dimension.id,dimension_entry.dimension.number");
    }

    private static DynamicObject queryModelNecessityDimension(Long modelId, DimensionNecessityEnum necessity, String selectFields) {
        // The filter on the entry's necessity picks that entry row, so the selected entry fields
        // belong to that dimension; queryOne gives null when none matches.
        return QueryServiceHelper.queryOne("pa_analysismodel", selectFields, new QFilter("id", QCP.equals, modelId)
                .and(new QFilter("dimension_entry.necessity_dim", QCP.equals, necessity.getCode())).toArray());
    }

    /** 是否已建表: the model is stored and has its data tables (a table number). */
    public static boolean isExist(Long modelId) {
        DynamicObject model = loadAnalysisModelFromCache(modelId);
        // A stored model without a table number does not count as built.
        return model != null && StringUtils.isNotBlank(model.getString("tablenumber"));
    }

    /**
     * 汇总查询模型: the enabled models, by number, that have the period, account and organization
     * dimensions a summary query filters by.
     */
    public static List<Long> getSummaryQueryModelIdList() {
        List<Long> modelIds = new ArrayList<>();
        // Each enabled model is loaded from the cache one at a time, in number order.
        for (DynamicObject row : QueryServiceHelper.query("pa_analysismodel", "id", PAExecutorHelper.getEnableFilter().toArray(), "number")) {
            DynamicObject model = loadAnalysisModelFromCache(row.get("id"));
            // Size 3 means all three necessities were found. A second row of the same necessity
            // does not count again, because the first row wins.
            if (queryModelNecessityDims(model, DimensionNecessityEnum.PERIOD.getCode(), DimensionNecessityEnum.ACCOUNT.getCode(),
                    DimensionNecessityEnum.ORG.getCode()).size() == 3) {
                modelIds.add(row.getLong("id"));
            }
        }
        return modelIds;
    }

    /**
     * The field of the model's data tables that shows a dimension's value: its name ("org.name") for
     * a dimension whose value is a row of base data, a period or assistant data; its own number for
     * another (enum, text, date).
     */
    private static String getDimNameField(DynamicObject dimension) {
        // Types 1 and 2 are the reference dimensions that show a ".name" field.
        int columnType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")).getType();
        return columnType == 1 || columnType == 2 ? dimension.getString("number") + ".name" : dimension.getString("number");
    }

    /** Every dimension of the model, by the field that shows its value (see getDimNameField), in the model's order. */
    public static Map<String, DynamicObject> getDimFieldDyMap(Long modelId) {
        Map<String, DynamicObject> dimensions = new LinkedHashMap<>();
        DynamicObject model = loadAnalysisModelFromCache(modelId);
        if (model != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                // A second dimension with the same field replaces the first but keeps the first
                // one's place.
                dimensions.put(getDimNameField(dimension), dimension);
            }
        }
        return dimensions;
    }

    /** The name of every dimension of the model, by the field that shows its value, in the model's order. */
    public static Map<String, String> getDimFieldMap(Long modelId) {
        Map<String, String> names = new LinkedHashMap<>();
        getDimFieldDyMap(modelId).forEach((field, dimension) -> names.put(field, dimension.getString("name")));
        return names;
    }

    /** The fields that show the values of those dimensions of the model, in the model's order. */
    public static Set<String> getDimNameFieldSet(Long modelId, List<Long> dimensionIds) {
        Set<String> fields = new LinkedHashSet<>();
        getDimFieldDyMap(modelId).forEach((field, dimension) -> {
            // A null list of ids gives an empty set.
            if (dimensionIds != null && dimensionIds.contains(dimension.getLong("id"))) {
                fields.add(field);
            }
        });
        return fields;
    }

    /** The numbers of the model's dimensions that are not necessary (not its period, account or organization). */
    public static Set<String> getNoNecDimNumberList(Long modelId) {
        Set<String> numbers = new LinkedHashSet<>();
        DynamicObject model = loadAnalysisModelFromCache(modelId);
        if (model != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
                // A necessity code outside the enum, empty included, marks a dimension that is not
                // necessary.
                if (DimensionNecessityEnum.getEnum(row.getString("necessity_dim")) == null) {
                    numbers.add(row.getDynamicObject("dimension").getString("number"));
                }
            }
        }
        return numbers;
    }

    /**
     * The key fields of those dimension fields: "org.id" for "org.name", a row's id telling apart
     * two rows of the same name; a field of no reference has none. The set may be changed.
     */
    public static Set<String> getDimPkFieldSet(Set<String> dimFields) {
        Set<String> pkFields = new LinkedHashSet<>();
        for (String field : dimFields) {
            // Only the part before the first dot counts: "org.name" gives "org.id", "a.b.c" gives
            // "a.id", and "amount" gives nothing. Fields of the same reference give one key.
            int dot = field.indexOf('.');
            if (dot > 0) {
                pkFields.add(field.substring(0, dot) + ".id");
            }
        }
        return pkFields;
    }

    /** The model's dimension rows of those necessities, by necessity; the first row of each wins. */
    public static Map<String, DynamicObject> queryModelNecessityDims(DynamicObject analysisModel, String... necessities) {
        Map<String, DynamicObject> rows = new HashMap<>();
        List<String> wanted = Arrays.asList(necessities);
        // The model must not be null. Necessities that are not found are missing from the map, so
        // its size tells how many were found.
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            String necessity = row.getString("necessity_dim");
            if (wanted.contains(necessity)) {
                rows.putIfAbsent(necessity, row);
            }
        }
        return rows;
    }

    /**
     * The fields of the model's data table, in the model's order: a base data or assistant data
     * dimension gives its number and name and the attributes of its field_number_tag ("acct.number",
     * "acct.name", "acct.code"), another dimension its own number, a measure its number.
     */
    public static Set<String> getModelFieldSet(Long modelId) {
        Set<String> fields = new LinkedHashSet<>();
        // Reads the stored model, not the cache.
        DynamicObject model = loadAnalysisModel(modelId);
        if (model == null) {
            return fields;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            String number = dimension.getString("number");
            String type = dimension.getString("dimensiontype");
            if (DimensionTypeEnum.DATABASE.getTypeString().equals(type) || DimensionTypeEnum.ASSISTANTDATA.getTypeString().equals(type)) {
                fields.add(number + ".number");
                fields.add(number + ".name");
                // The tag is a comma list whose blank parts are skipped; " code, ,level" on "acct"
                // adds "acct.code" and "acct.level".
                for (String attribute : row.getString("field_number_tag").split(",")) {
                    if (!attribute.isBlank()) {
                        // The set drops a tag that repeats "number" or "name".
                        fields.add(number + "." + attribute.trim());
                    }
                }
            } else {
                fields.add(number);
            }
        }
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            fields.add(row.getDynamicObject("measure").getString("number"));
        }
        return fields;
    }

    /** The numbers of the model's dimensions of that type. */
    public static Set<String> getSpecialDimNumberSet(Long modelId, DimensionTypeEnum dimensionType) {
        Set<String> numbers = new LinkedHashSet<>();
        DynamicObject model = loadAnalysisModel(modelId);
        if (model == null) {
            return numbers;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimensionType.getTypeString().equals(dimension.getString("dimensiontype"))) {
                numbers.add(dimension.getString("number"));
            }
        }
        return numbers;
    }

    /** The ids of the system's models whose period dimension is not a date dimension, by number. */
    public static List<Long> queryNonDateNecDimAnalysisModelIdsBySysTemId(long systemId) {
        // The ids come ordered by model number.
        return QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[] {new QFilter("analysis_system", QCP.equals, systemId),
                PARuleHelper.getOnlyPeriodFilter()}, "number").stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
