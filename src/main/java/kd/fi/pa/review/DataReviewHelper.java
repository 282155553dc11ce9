package kd.fi.pa.review;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;

/**
 * 数据溯源: the rows of a model's data tables behind a summary value, and the rules that made them.
 * A row of the model's detail table belongs to its summary row (summaryid) and was written at its
 * datestamp; a row that a rule step wrote names the step's rule log (subexeclogid) and the summary
 * row the step took the value from (execparentbillid). At a datestamp a summary stood at the sum of
 * its details written until then.
 */
public class DataReviewHelper {

    /** The ids of the detail rows of a summary row. */
    public static Object[] getDetailsBySummaryId(Long summaryId, Long modelId) {
        // Plain query rows. Only the ids are read, in query order, and a summary with no detail
        // rows gives an empty array.
        return QueryServiceHelper.query(PACommonConstans.buildDetailEntityName(loadModel(modelId).getString("tablenumber")), "id",
                new QFilter("summaryid", QCP.equals, summaryId).toArray()).stream().map(row -> row.get("id")).toArray();
    }

    /** A detail row with its dimensions and the measure. */
    public static DynamicObject getDetailById(Long modelId, Long detailId, String measureNumber) {
        DynamicObject anaModel = loadModel(modelId);
        // The load is limited to the listed fields. Besides the dimensions and measure, these are
        // the fields the trace reads to place the row in a step.
        return BusinessDataServiceHelper.loadSingle(detailId, PACommonConstans.buildDetailEntityName(anaModel.getString("tablenumber")),
                dataFields(anaModel, measureNumber) + ",summaryid,datestamp,execparentbillid,subexeclogid,datastatus");
    }

    /** A summary row with its dimensions and the measure. */
    public static DynamicObject getSummaryById(Long modelId, Long summaryId, String measureNumber) {
        DynamicObject anaModel = loadModel(modelId);
        return BusinessDataServiceHelper.loadSingle(summaryId, PACommonConstans.buildEntityName(anaModel.getString("tablenumber")),
                dataFields(anaModel, measureNumber));
    }

    /** The detail rows of a summary row in the order they were written (datestamp, then id). */
    public static List<DynamicObject> getAllOrderlyDetailsOfSummaryId(Long modelId, Long summaryId, String measureNumber) {
        // loadDetails sorts by datestamp and then id, so rows that share a datestamp still come
        // back in a fixed order.
        return loadDetails(modelId, measureNumber, new QFilter("summaryid", QCP.equals, summaryId));
    }

    /** The details written at that datestamp. */
    public static List<DynamicObject> getDetailsByDatestamp(List<DynamicObject> details, Long datestamp) {
        // The datestamp is unboxed for the comparison, so it must not be null. The list's order is
        // kept.
        return details.stream().filter(detail -> detail.getLong("datestamp") == datestamp).collect(Collectors.toList());
    }

    /** The details written before that datestamp: the summary as the step before left it. */
    public static List<DynamicObject> getDetailsOfLastStepSummary(List<DynamicObject> details, Long datestamp) {
        // The comparison is strictly less than, so rows written at the datestamp itself are left
        // out.
        return details.stream().filter(detail -> detail.getLong("datestamp") < datestamp).collect(Collectors.toList());
    }

    /** The detail rows a rule log wrote from a summary row, of that data status, in the order they were written. */
    public static List<DynamicObject> getDetailsByExecLogId(Long modelId, Long parentSummaryId, Long subExecLogId, String measureNumber,
            DataStatusEnum dataStatus) {
        // A row counts only when all three filters match. The status is compared by the enum's
        // code string.
        return loadDetails(modelId, measureNumber, new QFilter("execparentbillid", QCP.equals, parentSummaryId)
                .and(new QFilter("subexeclogid", QCP.equals, subExecLogId)).and(new QFilter("datastatus", QCP.equals, dataStatus.getCodeString())));
    }

    /** The model's period, account and organization dimensions; the first row of each wins. */
    public static Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap(DynamicObject anaModel) {
        // The LinkedHashMap keeps the order in which each necessity first appears. putIfAbsent
        // makes a later row of the same necessity lose.
        Map<DimensionNecessityEnum, DynamicObject> dimensions = new LinkedHashMap<>();
        for (DynamicObject row : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(row.getString("necessity_dim"));
            // Rows whose necessity_dim maps to no enum value are skipped.
            if (necessity != null) {
                dimensions.putIfAbsent(necessity, row.getDynamicObject("dimension"));
            }
        }
        return dimensions;
    }

    /**
     * A dimension's value on a data row as the user reads it: the name of a base data, assistant
     * data or period row, the title of an enum value, a date as yyyy-MM-dd, else the text; empty
     * when the row holds none.
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject data) {
        String number = dimension.getString("number");
        Object value = data.get(number);
        // Null and empty text both read as no value.
        if (value == null || "".equals(value)) {
            return "";
        }
        // Referenced data (base data, assistant data, period) comes back as an object, and its
        // name is shown.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        // For an enum dimension, the title is the one whose stored value matches. A value with no
        // matching entry falls back to its raw text.
        if (DimensionTypeEnum.DENUMS == DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            return dimension.getDynamicObjectCollection("entryentityenums").stream()
                    .filter(item -> value.toString().equals(item.getString("value"))).map(item -> item.getString("title"))
                    .findFirst().orElse(value.toString());
        }
        if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The time of day is dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        // toPlainString avoids exponent notation: 1E+3 prints as 1000, not 1E+3.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /** The derivation rule that a rule log ran, and its business rule. */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long subExecLogId) {
        // The rule log's rule_pk names the rule that the step ran.
        DynamicObject ruleLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, "pa_ruleexeclog");
        return new PADerivationRuleInfoDTO(getBusinessRule(ruleLog),
                BusinessDataServiceHelper.loadSingleFromCache(ruleLog.get("rule_pk"), "pa_derivationrule"));
    }

    /** The share rule that a rule log ran, and its business rule. */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long subExecLogId) {
        DynamicObject ruleLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, "pa_ruleexeclog");
        return new PAShareRuleInfoDTO(getBusinessRule(ruleLog),
                BusinessDataServiceHelper.loadSingleFromCache(ruleLog.get("rule_pk"), "pa_sharerulenew"));
    }

    /** The business rule of a rule log's step: the rule row of its execution log that ran the same rule. */
    private static DynamicObject getBusinessRule(DynamicObject ruleLog) {
        DynamicObject execLog = BusinessDataServiceHelper.loadSingleFromCache(ruleLog.get("execution_logpk"), "pa_executionlog");
        // The ids are compared as longs, and the first matching row wins. If no row ran that rule,
        // this throws instead of returning null.
        return execLog.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("rule_pk") == ruleLog.getLong("rule_pk"))
                .map(row -> row.getDynamicObject("entry_businessrule")).findFirst()
                .orElseThrow(() -> new IllegalStateException("execution log " + execLog.getPkValue() + " did not run rule " + ruleLog.get("rule_pk")));
    }

    private static List<DynamicObject> loadDetails(Long modelId, String measureNumber, QFilter filter) {
        DynamicObject anaModel = loadModel(modelId);
        // The query sorts by datestamp and then id. The result is a new list, so callers may
        // change it.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(PACommonConstans.buildDetailEntityName(anaModel.getString("tablenumber")),
                dataFields(anaModel, measureNumber) + ",summaryid,datestamp,execparentbillid,subexeclogid,datastatus",
                filter.toArray(), "datestamp,id").values());
    }

    /** The model's dimensions and the measure, as fields of its data tables. */
    private static String dataFields(DynamicObject anaModel, String measureNumber) {
        // The order is id, then each dimension's number, then the measure. For example, dimensions
        // org and period with measure amount give "id,org,period,amount".
        List<String> fields = new ArrayList<>();
        fields.add("id");
        anaModel.getDynamicObjectCollection("dimension_entry").forEach(row -> fields.add(row.getDynamicObject("dimension").getString("number")));
        fields.add(measureNumber);
        return String.join(",", fields);
    }

    private static DynamicObject loadModel(Long modelId) {
        return PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
    }
}
