package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.BusinessStepSummaryItemDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.RuleTypeEnum;

/**
 * 业务规则: filters, combo items and step summaries shared by the rule forms and lists, and the
 * value dialogs of the share rule's sender, receiver and flag rows.
 */
public class PARuleHelper {

    /** The text range dialog: one value a line. */
    private static final String RANGE_INPUT_FORM = "pa_sharerangeinput";
    /** The picker of an enum dimension's values. */
    private static final String ENUM_SELECT_FORM = "pa_dimensionenumselect";
    /** Page cache key: whether the share rule's current sender row was empty when last checked. */
    private static final String SEND_ENTRY_EMPTY = "sendEntryEmpty";
    /** The platform's large text fields keep at most this many characters, the rest in the _tag. */
    private static final int TEXT_LENGTH = 255;
    /**
     * The titles written to the value field are cut to this many characters. The keys are not cut.
     */
    private static final int VALUE_LENGTH = 1024;

    /** 分析期间: the models that have a period dimension. */
    public static QFilter getAnalysisPeriodFilter() {
        // Keeps the models in which some dimension row carries the period necessity.
        return new QFilter("dimension_entry.necessity_dim", QCP.equals, DimensionNecessityEnum.PERIOD.getCode());
    }

    /**
     * 非日期期间模型: the models whose period dimension is not a date dimension, as a date period
     * cannot be chosen from a list of periods.
     */
    public static QFilter getDateTimeFilterInModel() {
        QFilter datePeriod = new QFilter("dimension_entry.necessity_dim", QCP.equals, DimensionNecessityEnum.PERIOD.getCode())
                .and(new QFilter("dimension_entry.dimension.dimensiontype", QCP.equals, DimensionTypeEnum.DATE.getTypeString()));
        List<Object> modelIds = new ArrayList<>();
        // One row can come per dimension row, so a model may be listed more than once. Repeats in
        // a not-in list do not change the result.
        QueryServiceHelper.query("pa_analysismodel", "id,dimension_entry.necessity_dim", datePeriod.toArray())
                .forEach(row -> modelIds.add(row.get("id")));
        return new QFilter("id", "not in", modelIds);
    }

    /** 期间模型: the models with a period dimension that is not a date dimension. */
    public static QFilter getOnlyPeriodFilter() {
        // Both conditions must hold: the model has a period dimension, and it is not among the
        // date-period models.
        return getAnalysisPeriodFilter().and(getDateTimeFilterInModel());
    }

    /** One item for each row of the entity that passes the filter, by number: the id as value, the name as caption. */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        return getComboItems(entityName, filter, "id,name", "number");
    }

    /** One item for each row of the entity that passes the filter, in that order: its id as value, its name as caption. */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter, String selectFields, String orderBy) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, filter.toArray(), orderBy)) {
            ComboItem item = new ComboItem();
            item.setValue(row.getString("id"));
            item.setCaption(new LocaleString(row.getString("name")));
            items.add(item);
        }
        return items;
    }

    /**
     * A new, empty, modifiable list on each call.
     */
    public static List<ComboItem> getEmptyComboItems() {
        return new ArrayList<>(0);
    }

    public static void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItems) {
        // Columns of any other kind are left unchanged.
        if (filterColumn instanceof CommonFilterColumn) {
            ((CommonFilterColumn) filterColumn).setComboItems(comboItems);
        } else if (filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn) filterColumn).setComboItems(comboItems);
        }
    }

    /**
     * 查询时分析体系、分析模型的默认选中: a new system drops the model of the old one, so the model
     * filter falls back to the first model of the new system; a chosen model is kept as the
     * default in the page cache.
     */
    public static void processFilterItemSelectedByDefault(FilterContainerSearchClickArgs args, IPageCache pageCache,
            String fieldName, String systemKey, String modelKey) {
        // fieldName is the filter item just changed. Changing the system removes both the model
        // value and its cached default, so no model of the old system stays selected.
        if (systemKey.equals(fieldName)) {
            args.getFilterValues().remove(modelKey);
            pageCache.remove("modelComboItem");
        } else if (modelKey.equals(fieldName)) {
            List<Object> models = args.getFilterValues().get(modelKey);
            if (models != null && !models.isEmpty()) {
                // Only the first chosen model is kept, as its string form. An empty choice leaves
                // the previous default in the cache.
                pageCache.put("modelComboItem", String.valueOf(models.get(0)));
            }
        }
    }

    /**
     * 业务规则步骤摘要项: every step of the rules of the plan's rows, in row and step order; a step
     * is summarized when the plan's saved flags (step id to flag) say so, and can be switched
     * while its rule is enabled.
     */
    public static List<BusinessStepSummaryItemDTO> getRuleStepSummaryItems(String summaryFlags, DynamicObjectCollection planRules) {
        // A blank setting means no step is summarized. Map.of() is immutable, but it is only read
        // here.
        Map<String, Object> flags = StringUtils.isBlank(summaryFlags) ? Map.of() : JSON.parseObject(summaryFlags);
        List<BusinessStepSummaryItemDTO> items = new ArrayList<>();
        for (DynamicObject planRule : planRules) {
            DynamicObject rule = planRule.getDynamicObject("rulenumber");
            // Plan rows with no rule are skipped and add no items.
            if (rule == null) {
                continue;
            }
            for (DynamicObject step : rule.getDynamicObjectCollection("stepentry")) {
                BusinessStepSummaryItemDTO item = new BusinessStepSummaryItemDTO();
                item.setBusinessRuleId(rule.getLong("id"));
                item.setStepId(step.getLong("id"));
                item.setStepName(step.getString("cardstepname"));
                item.setRuleTypeEnum(RuleTypeEnum.getEnum(step.getString("cardhandletype")));
                // Flags are keyed by the step id as text. For example, {"1001":true} summarizes
                // step 1001. Only a JSON true counts; a "true" string or a missing key gives
                // false.
                item.setSummary(Boolean.TRUE.equals(flags.get(String.valueOf(step.getLong("id")))));
                // The rule counts as enabled only when its enable value is "1".
                item.setRowEnable("1".equals(rule.getString("enable")));
                items.add(item);
            }
        }
        return items;
    }

    /** 发送方是否为空: keeps in the form's page cache whether the sender fields were all empty. */
    public static void processCache(AbstractFormPlugin plugin, boolean flag) {
        // Stored as "true" or "false". The page cache keeps only strings.
        plugin.getPageCache().put(SEND_ENTRY_EMPTY, String.valueOf(flag));
    }

    /**
     * 文本维度值录入: opens the text range dialog with the row's values, one a line; it answers
     * the entered text (null when cleared) to the plug-in's "otherCallBack".
     */
    public static void openView(AbstractFormPlugin plugin, String caption, String text) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RANGE_INPUT_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog reads the current values from the "addValue" custom parameter.
        parameter.setCustomParam("addValue", text);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "otherCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 枚举维度值选择: opens the picker of the dimension's enum values with the selected keys (comma
     * joined) ticked; it answers to the plug-in's actionId a JSON {"value","title"}, or with multi
     * a JSON list of them.
     */
    public static void openDimensionInfoView(AbstractFormPlugin plugin, String selectedKeys, long dimensionId,
            String dimensionName, String actionId, boolean multi) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ENUM_SELECT_FORM);
        parameter.setCaption(dimensionName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("dimensionId", dimensionId);
        // A null selection is sent as "" so the picker always receives a string.
        parameter.setCustomParam("selectedKeys", selectedKeys == null ? "" : selectedKeys);
        parameter.setCustomParam("multiSelect", multi);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Writes the enum values the picker answered into the entry's current row: the keys, comma
     * joined, to idField, the titles to valueField, and the map of key to title (JSON) to
     * textField and, whole, to its _tag; an empty answer clears them. A null answer (the picker
     * was closed) changes nothing.
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugin, Object result, String entry,
            String idField, String valueField, String textField) {
        // A null answer means the picker was closed without confirming. An empty list, by
        // contrast, clears the row below.
        if (result == null) {
            return;
        }
        Map<String, String> values = parseEnumValues(result);
        IDataModel model = plugin.getModel();
        int row = model.getEntryCurrentRowIndex(entry);
        // The tag holds the full JSON, and the text field holds at most TEXT_LENGTH characters of
        // it.
        String tagField = textField + "_tag";
        if (values.isEmpty()) {
            model.setValue(idField, null, row);
            model.setValue(valueField, null, row);
            model.setValue(textField, null, row);
            model.setValue(tagField, null, row);
            return;
        }
        // The keys and titles keep the answer's order. Keys and titles line up by position, so the
        // n-th id belongs to the n-th title.
        String ids = String.join(",", values.keySet());
        String titles = String.join(",", values.values());
        String content = SerializationUtils.toJsonString(values);
        model.setValue(idField, ids, row);
        model.setValue(valueField, titles.length() > VALUE_LENGTH ? titles.substring(0, VALUE_LENGTH) : titles, row);
        // Example: 300 characters of JSON put the first 255 in textField and all 300 in the tag.
        // The cut text may not be valid JSON, so read the tag to parse.
        model.setValue(textField, content.length() > TEXT_LENGTH ? content.substring(0, TEXT_LENGTH) : content, row);
        model.setValue(tagField, content, row);
    }

    /** The key and title of each value of the picker's answer, in its order. */
    private static Map<String, String> parseEnumValues(Object result) {
        // A String answer is parsed as JSON text, and malformed text throws. Any other object is
        // converted to JSON first.
        Object parsed = result instanceof String ? JSON.parse((String) result) : JSON.toJSON(result);
        Collection<?> items;
        if (parsed instanceof JSONArray) {
            items = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            // A single object is treated as a one-item list, so single and multi answers are
            // handled alike.
            items = List.of(parsed);
        } else {
            items = List.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Object item : items) {
            // Non-object items and items with a blank value are skipped. A repeated value keeps
            // its first position but takes the last title.
            if (item instanceof JSONObject && StringUtils.isNotBlank(((JSONObject) item).getString("value"))) {
                values.put(((JSONObject) item).getString("value"), ((JSONObject) item).getString("title"));
            }
        }
        return values;
    }

    /**
     * 交互式取值: opens the picker that fits the dimension's type for the entry's current row, with
     * the row's value in valueField chosen: the lookup list of the base data entity (or of a
     * period dimension's entity) or of the assistant data of the group, answering a
     * ListSelectedRowCollection to listCallBack; the enum picker, answering a JSON {"value","title"}
     * (a list with multiSelect) to enumCallBack. A text or date dimension is typed in, so nothing
     * opens.
     *
     * @param customFilter a further filter of the lookup list, or null
     * @param caption      the picker's caption, or null for the dimension's name
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugin, String baseDataEntityNumber,
            String assistantGroupNumber, DynamicObject dimension, String entry, String valueField,
            String listCallBack, String enumCallBack, QFilter customFilter, boolean multiSelect, String caption) {
        if (dimension == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        Object value = model.getValue(valueField, model.getEntryCurrentRowIndex(entry));
        // The row's current value is read as a comma-separated list of ids, or "" when the row has
        // none.
        String selected = value == null ? "" : value.toString();
        String title = caption == null ? dimension.getString("name") : caption;
        ListShowParameter parameter;
        switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case DATABASE:
            case PERIOD:
                // Without an entity there is no list to open, so nothing is shown.
                if (StringUtils.isBlank(baseDataEntityNumber)) {
                    return;
                }
                parameter = CoreShowFormHelper.createShowListForm(baseDataEntityNumber, multiSelect);
                // The dimension may add a filter of its own. A null result means it adds none.
                QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(dimension);
                if (dimensionTypeQFilter != null) {
                    parameter.getListFilterParameter().getQFilters().add(dimensionTypeQFilter);
                }
                break;
            case ASSISTANTDATA:
                if (StringUtils.isBlank(assistantGroupNumber)) {
                    return;
                }
                parameter = CoreShowFormHelper.createShowListForm("bos_assistantdata_detail", multiSelect);
                // The assistant data are limited to the given group, matched by the group's
                // number.
                parameter.getListFilterParameter().getQFilters().add(new QFilter("group.number", QCP.equals, assistantGroupNumber));
                break;
            case DENUMS:
                // The enum picker opens without a lookup list or the custom filter. Its answer
                // goes to enumCallBack.
                openDimensionInfoView(plugin, selected, dimension.getLong("id"), title, enumCallBack, multiSelect);
                return;
            default:
                return;
        }
        if (customFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(customFilter);
        }
        parameter.setCaption(title);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(selected)) {
            // Preselects the current ids. For example, "11,12" ticks rows 11 and 12. A blank value
            // ticks none.
            parameter.setSelectedRows(selected.split(","));
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, listCallBack));
        plugin.getView().showForm(parameter);
    }

    /**
     * 业务规则科目过滤: the accounts the business rule's account condition (accountfilter_tag)
     * selects, as a filter on the entity of the model's account dimension; null when the rule has
     * none or the model no account dimension.
     */
    public static QFilter getBusinessRuleAccountFilter(Long businessRuleId, Long analysisModelId) {
        return getAccountFilter(BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule"), analysisModelId);
    }

    /** 分摊规则科目过滤: the same for the account condition of the allocation rule (pa_sharerulenew) of a step. */
    public static QFilter getAllocationRuleAccountFilter(Long allocationRuleId, Long analysisModelId) {
        return getAccountFilter(BusinessDataServiceHelper.loadSingleFromCache(allocationRuleId, "pa_sharerulenew"), analysisModelId);
    }

    private static QFilter getAccountFilter(DynamicObject rule, Long analysisModelId) {
        DynamicObject model = PAAnalysisModelHelper.loadAnalysisModelFromCache(analysisModelId);
        // A missing rule or missing model gives no filter.
        if (rule == null || model == null) {
            return null;
        }
        String accountNecessity = DimensionNecessityEnum.ACCOUNT.getCode();
        // The map is keyed by necessity code. A model without an account dimension has no entry,
        // and so gets no filter.
        DynamicObject accountRow = PAAnalysisModelHelper.queryModelNecessityDims(model, accountNecessity).get(accountNecessity);
        if (accountRow == null) {
            return null;
        }
        DynamicObject accountDim = accountRow.getDynamicObject("dimension");
        // The rule's stored account condition is turned into a filter against the account
        // dimension's source entity and number.
        return PAExecutorHelper.getQFilterFromFilterCondition(rule.getString("accountfilter_tag"),
                PADimensionHelper.getDimensionSource(accountDim), accountDim.getString("number"));
    }

    /**
     * 是否跨组织分摊: YES when a receiver row of the allocation rule uses the model's organization
     * dimension (its number orgDimNum), as the share rule keeps in multiorgshare; NO otherwise.
     */
    public static MultiOrgShareEnum computeAllocationMultiOrgShare(Long allocationRuleId, String orgDimNum) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(allocationRuleId, "pa_sharerulenew");
        // A blank org dimension number can match no receiver row, so the answer is NO without
        // scanning.
        if (rule == null || StringUtils.isEmpty(orgDimNum)) {
            return MultiOrgShareEnum.NO;
        }
        for (DynamicObject row : rule.getDynamicObjectCollection("receiveentryentity")) {
            DynamicObject dimension = row.getDynamicObject("receivedimension");
            // The first receiver row on the org dimension decides YES. Rows without a dimension
            // are skipped.
            if (dimension != null && orgDimNum.equals(dimension.getString("number"))) {
                return MultiOrgShareEnum.YES;
            }
        }
        return MultiOrgShareEnum.NO;
    }

    /** 接收方维度: the ids of the dimensions of the allocation rule's receiver rows, each once, in row order. */
    public static List<Long> getAllocationRuleReceiverDimList(Long allocationRuleId) {
        List<Long> dimensionIds = new ArrayList<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(allocationRuleId, "pa_sharerulenew");
        if (rule != null) {
            for (DynamicObject row : rule.getDynamicObjectCollection("receiveentryentity")) {
                long dimensionId = row.getLong("receivedimension_id");
                // An id of 0 means the row has no dimension. Repeated dimensions are listed once.
                if (dimensionId != 0L && !dimensionIds.contains(dimensionId)) {
                    dimensionIds.add(dimensionId);
                }
            }
        }
        return dimensionIds;
    }

    /** 分摊步骤: the ids of the allocation rules of the business rule's allocation steps, in step order. */
    public static List<Long> getAllocationRuleIdList(Long businessRuleId) {
        List<Long> ruleIds = new ArrayList<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
        if (rule != null) {
            for (DynamicObject step : rule.getDynamicObjectCollection("stepentry")) {
                long allocationRuleId = step.getLong("cardsharemodel_id");
                // Only allocation steps that reference a rule are listed. Steps of other types,
                // and allocation steps with an id of 0, are left out.
                if (RuleTypeEnum.ALLOCATION.getCode().equals(step.getString("cardhandletype")) && allocationRuleId != 0L) {
                    ruleIds.add(allocationRuleId);
                }
            }
        }
        return ruleIds;
    }

    /**
     * 分摊规则组织过滤: the orgs the allocation rule's sender rows on the model's organization
     * dimension let through (包含: those orgs, 不包含: the others), as a filter on the orgs; null
     * when no sender row limits the orgs.
     */
    public static QFilter getAllocationRuleOrgFilter(Long allocationRuleId, Long analysisModelId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(allocationRuleId, "pa_sharerulenew");
        String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(PAAnalysisModelHelper.loadAnalysisModelFromCache(analysisModelId));
        // With no rule, or no organization dimension in the model, there is no org limit.
        if (rule == null || orgDimNum == null) {
            return null;
        }
        QFilter filter = null;
        for (DynamicObject row : rule.getDynamicObjectCollection("sendentryentity")) {
            DynamicObject dimension = row.getDynamicObject("senddimension");
            FilterConditionEnum condition = FilterConditionEnum.getFilterConditionEnum(row.getString("combofield"));
            // && binds tighter than ||. A row is skipped when it has no dimension, is on another
            // dimension, or uses a condition other than include or exclude.
            if (dimension == null || !orgDimNum.equals(dimension.getString("number"))
                    || condition != FilterConditionEnum.IN && condition != FilterConditionEnum.NOT_IN) {
                continue;
            }
            List<Long> orgIds = new ArrayList<>();
            String ids = row.getString("dimensionid");
            String tag = row.getString("dimensiontext_tag");
            if (StringUtils.isBlank(ids) && StringUtils.isNotBlank(tag)) {
                // rows picked from a base data list keep their ids as the keys of the tag
                ids = String.join(",", JSON.parseObject(tag, new TypeReference<Map<String, String>>() {
                }).keySet());
            }
            // Blank ids give an empty list, yet the row's filter is still added. Blank pieces, as
            // from "1,,2", are dropped.
            for (String id : StringUtils.isBlank(ids) ? new String[0] : ids.split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    // A piece that is not a number throws NumberFormatException.
                    orgIds.add(Long.valueOf(id.trim()));
                }
            }
            QFilter rowFilter = new QFilter("id", condition == FilterConditionEnum.IN ? QCP.in : "not in", orgIds);
            // Several limiting rows are combined with AND, so an org must pass every one.
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        return filter;
    }

    /**
     * 业务规则期间: the periods from the business rule's start period to its end period (by
     * number), either end open when the rule leaves it empty; null when the rule has neither.
     */
    public static QFilter getBusinessRulePeriodFilter(Long businessRuleId, Long analysisModelId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
        if (rule == null) {
            return null;
        }
        DynamicObject startPeriod = rule.getDynamicObject("startperiod");
        DynamicObject endPeriod = rule.getDynamicObject("endperiod");
        QFilter filter = null;
        if (startPeriod != null) {
            // Numbers are compared as text. "202310" >= "202309" holds, but the order is only
            // right while the numbers have equal length.
            filter = new QFilter("number", ">=", startPeriod.getString("number"));
        }
        if (endPeriod != null) {
            QFilter end = new QFilter("number", "<=", endPeriod.getString("number"));
            // With only an end period, the filter is just the upper bound. With both, the two
            // bounds are combined.
            filter = filter == null ? end : filter.and(end);
        }
        return filter;
    }
}
