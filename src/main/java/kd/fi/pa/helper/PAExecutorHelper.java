package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.EnableStatusEnum;

/**
 * 执行: the rows a run may take, and the conditions stored on rules as filters on the data they select.
 */
public class PAExecutorHelper {

    /** 可用: the rows that are enabled. */
    public static QFilter getEnableFilter() {
        // Compares against the enable status code as a string.
        return new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
    }

    /**
     * The rows of a condition (FilterCondition JSON) on a dimension's fields ("acct.number in
     * ...") as one filter on the dimension's own entity ("number in ..."), joined by their and/or;
     * rows on other fields are left out. Null when the condition is empty or has no such row.
     */
    public static QFilter getQFilterFromFilterCondition(String filterJson, String entityNumber, String dimensionNumber) {
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            // The trailing dot keeps "acctx.number" out when the dimension is "acct".
            if (!row.getFieldName().startsWith(dimensionNumber + ".")) {
                continue;
            }
            // The prefix is dropped, so "acct.number" becomes "number" on the dimension's own
            // entity.
            QFilter rowFilter = toQFilter(row.getFieldName().substring(dimensionNumber.length() + 1), row);
            // The first kept row's own logic is ignored. Each later row joins the filter built so
            // far by its logic, "1" for or and anything else for and, strictly left to right,
            // without grouping.
            if (filter == null) {
                filter = rowFilter;
            } else if ("1".equals(row.getLogic())) {
                filter.or(rowFilter);
            } else {
                filter.and(rowFilter);
            }
        }
        return filter;
    }

    private static QFilter toQFilter(String field, SimpleFilterRow row) {
        CompareType compareType = FilterMetadata.get().getCompareType(row.getCompareType());
        List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        // Single-value operators use the first value, which is null when there is none.
        Object first = values.isEmpty() ? null : values.get(0);
        switch (compareType.getOperator()) {
            case "<>":
                return new QFilter(field, "!=", first);
            case "like":
                // like matches anywhere, start matches a prefix, end matches a suffix.
                return new QFilter(field, "like", "%" + first + "%");
            case "start":
                return new QFilter(field, "like", first + "%");
            case "end":
                return new QFilter(field, "like", "%" + first);
            case "in":
                return new QFilter(field, "in", new ArrayList<>(values));
            case "notin":
                return new QFilter(field, "not in", new ArrayList<>(values));
            case "isnull":
                return new QFilter(field, "is null", null);
            case "notnull":
                return new QFilter(field, "is not null", null);
            default:
                // Any other operator is passed on as it is, with the first value.
                return new QFilter(field, compareType.getOperator(), first);
        }
    }
}
