// Stand-in for the platform's filter builder: writes a condition's rows as one filter text over the entity's fields.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;
import standin.Metadata;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, IDataModel model) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEntry) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(IUserService userService) {
    }

    /** Rows join in order with AND or OR: "acct.number = '6001' AND amount > 5", as a text and as a query filter. */
    public void buildFilter(boolean ignoreEmptyValue) {
        StringBuilder filter = new StringBuilder();
        QFilter qFilter = null;
        Map<String, FilterField> fields = new LinkedHashMap<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            DynamicProperty property = Metadata.property(entityType, row.getFieldName());
            fields.put(row.getFieldName(), new FilterField(row.getFieldName(), property));
            CompareType type = FilterMetadata.get().getCompareType(row.getCompareType());
            if (type == null) {
                throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
            }
            if (filter.length() > 0) {
                filter.append("1".equals(row.getLogic()) ? " OR " : " AND ");
            }
            filter.append(row.getFieldName()).append(' ').append(condition(type.getOperator(), property, row.getValue()));
            QFilter rowFilter = qFilter(row.getFieldName(), type.getOperator(), row.getValue());
            qFilter = qFilter == null ? rowFilter : "1".equals(row.getLogic()) ? qFilter.or(rowFilter) : qFilter.and(rowFilter);
        }
        filterObject = new FilterObject(filter.toString(), fields, qFilter);
    }

    private static QFilter qFilter(String field, String operator, List<FilterValue> values) {
        Object first = values.isEmpty() ? "" : values.get(0).getValue();
        switch (operator) {
            case "like":
                return new QFilter(field, "like", "%" + first + "%");
            case "start":
                return new QFilter(field, "like", first + "%");
            case "end":
                return new QFilter(field, "like", "%" + first);
            case "isnull":
                return new QFilter(field, "is null", null);
            case "notnull":
                return new QFilter(field, "is not null", null);
            case "in":
            case "notin":
                return new QFilter(field, "in".equals(operator) ? "in" : "not in",
                        values.stream().map(FilterValue::getValue).collect(Collectors.toList()));
            default:
                return new QFilter(field, "<>".equals(operator) ? "!=" : operator, first);
        }
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    private static String condition(String operator, DynamicProperty property, List<FilterValue> values) {
        String first = values.isEmpty() ? "" : String.valueOf(values.get(0).getValue());
        switch (operator) {
            case "like":
                return "LIKE '%" + first + "%'";
            case "start":
                return "LIKE '" + first + "%'";
            case "end":
                return "LIKE '%" + first + "'";
            case "isnull":
                return "IS NULL";
            case "notnull":
                return "IS NOT NULL";
            case "in":
            case "notin":
                return ("in".equals(operator) ? "IN (" : "NOT IN (")
                        + values.stream().map(value -> literal(property, value.getValue())).collect(Collectors.joining(", ")) + ")";
            default:
                return operator + " " + literal(property, first);
        }
    }

    private static String literal(DynamicProperty property, Object value) {
        boolean number = List.of("integer", "long", "decimal").contains(property.getFieldType());
        return number ? String.valueOf(value) : "'" + value + "'";
    }
}
