package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.BusinessStepSummaryItemDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.RuleTypeEnum;

/**
 * 业务规则: filters, combo items and step summaries shared by the rule forms and lists.
 */
public class PARuleHelper {

    /** 分析期间: the models that have a period dimension. */
    public static QFilter getAnalysisPeriodFilter() {
        return new QFilter("dimension_entry.necessity_dim", QCP.equals, DimensionNecessityEnum.PERIOD.getCode());
    }

    /** One item for each row of the entity that passes the filter, by number: the id as value, the name as caption. */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,name", filter.toArray(), "number")) {
            ComboItem item = new ComboItem();
            item.setValue(row.getString("id"));
            item.setCaption(new LocaleString(row.getString("name")));
            items.add(item);
        }
        return items;
    }

    public static List<ComboItem> getEmptyComboItems() {
        return new ArrayList<>(0);
    }

    public static void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItems) {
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
        if (systemKey.equals(fieldName)) {
            args.getFilterValues().remove(modelKey);
            pageCache.remove("modelComboItem");
        } else if (modelKey.equals(fieldName)) {
            List<Object> models = args.getFilterValues().get(modelKey);
            if (models != null && !models.isEmpty()) {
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
        Map<String, Object> flags = StringUtils.isBlank(summaryFlags) ? Map.of() : JSON.parseObject(summaryFlags);
        List<BusinessStepSummaryItemDTO> items = new ArrayList<>();
        for (DynamicObject planRule : planRules) {
            DynamicObject rule = planRule.getDynamicObject("rulenumber");
            if (rule == null) {
                continue;
            }
            for (DynamicObject step : rule.getDynamicObjectCollection("stepentry")) {
                BusinessStepSummaryItemDTO item = new BusinessStepSummaryItemDTO();
                item.setBusinessRuleId(rule.getLong("id"));
                item.setStepId(step.getLong("id"));
                item.setStepName(step.getString("cardstepname"));
                item.setRuleTypeEnum(RuleTypeEnum.getEnum(step.getString("cardhandletype")));
                item.setSummary(Boolean.TRUE.equals(flags.get(String.valueOf(step.getLong("id")))));
                item.setRowEnable("1".equals(rule.getString("enable")));
                items.add(item);
            }
        }
        return items;
    }
}
