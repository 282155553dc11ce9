// Stand-in for the platform's filter grid: its columns, the rows the user enters, and the pickers of base data columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import standin.Store;

public class FilterGrid extends Control {

    private MainEntityType entityType;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    /** What the grid holds now. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    /** The grid filters that entity, with a column for each of its filterable fields. */
    public void setEntityNumber(String entityNumber) {
        entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        filterColumns = EntityTypeUtil.getInstance().createFilterColumns(entityType, false);
    }

    public void setMainEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** Keeps the columns of those fields, in that order. */
    public void setFilterFieldKeys(List<String> keys) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (String key : keys) {
            filterColumns.stream().filter(column -> key.equalsIgnoreCase((String) column.get("fieldName"))).findFirst()
                    .ifPresent(kept::add);
        }
        filterColumns = kept;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        f7Listeners.clear();
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /**
     * The user enters the rows: "FIELD OP [VALUE] [and|or FIELD OP [VALUE] ...]", OP one of the
     * column's operators (=, <>, >, >=, <, <=, like, in, notin, start, end, isnull, notnull); in
     * takes values split by ",". An empty text clears the grid.
     */
    public void input(String text) {
        FilterCondition entered = new FilterCondition();
        String rows = text == null ? "" : text.trim();
        Matcher joins = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(rows);
        String logic = "0";
        int start = 0;
        while (!rows.isEmpty()) {
            boolean joined = joins.find();
            entered.getFilterRow().add(row(rows.substring(start, joined ? joins.start() : rows.length()), logic));
            if (!joined) {
                break;
            }
            logic = "or".equalsIgnoreCase(joins.group(1)) ? "1" : "0";
            start = joins.end();
        }
        condition = entered;
    }

    /** One row: "FIELD OP [VALUE]". */
    private SimpleFilterRow row(String text, String logic) {
        String[] words = text.trim().split("\\s+", 3);
        String operator = words.length > 1 ? words[1] : "";
        Map<String, Object> column = column(words[0]);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setLogic(logic);
        row.setFieldName((String) column.get("fieldName"));
        row.setCompareType(compareTypes(column).stream().filter(type -> type.getOperator().equals(operator))
                .map(CompareTypeDto::getId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("the column " + words[0] + " offers no " + operator)));
        // every row carries its values: a compare type that takes none (isnull, notnull) one empty value
        String[] values = words.length < 3 ? new String[] {""}
                : "in".equals(operator) || "notin".equals(operator) ? words[2].split(",") : new String[] {words[2]};
        for (String value : values) {
            row.getValue().add(new FilterValue(value.trim()));
        }
        return row;
    }

    /**
     * The user opens the picker of a base data column: the listeners add their filters, and the
     * rows of the referenced entity that pass them are returned, or null when one cancelled it.
     */
    public List<DynamicObject> f7(String fieldName) {
        String fieldKey = (String) column(fieldName).get("fieldName");
        DynamicProperty reference = entityType.getProperty(fieldKey.split("\\.")[0]);
        if (reference == null || reference.getRefEntity() == null) {
            throw new IllegalArgumentException("the column " + fieldName + " has no picker");
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldKey, reference.getRefEntity());
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
        return event.isCancel() ? null : Store.find(event.getRefEntityId(), event.getCustomQFilters().toArray(new QFilter[0]));
    }

    /** What a user sees of the grid: its columns with their operators, and the filter of its rows. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        if (filterColumns.isEmpty()) {
            return lines;
        }
        lines.add(getKey() + " columns: " + filterColumns.stream()
                .map(column -> column.get("fieldName") + " (" + compareTypes(column).stream().map(CompareTypeDto::getOperator)
                        .collect(Collectors.joining(" ")) + ")")
                .collect(Collectors.joining(", ")));
        if (!condition.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(entityType, condition, true);
            builder.buildFilter(false);
            lines.add(getKey() + " filter: " + builder.getFilterObject().getFilter());
        }
        return lines;
    }

    /** The rows the user entered as a query filter on the grid's entity; null when there are none. */
    public QFilter qFilter() {
        if (condition.getFilterRow().isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(entityType, condition, true);
        builder.buildFilter(false);
        return builder.getFilterObject().getQFilter();
    }

    public boolean hasColumn(String fieldName) {
        return filterColumns.stream().anyMatch(column -> fieldName.equalsIgnoreCase((String) column.get("fieldName")));
    }

    private Map<String, Object> column(String fieldName) {
        return filterColumns.stream().filter(column -> fieldName.equalsIgnoreCase((String) column.get("fieldName"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(getKey() + " has no column " + fieldName));
    }

    @SuppressWarnings("unchecked")
    private static List<CompareTypeDto> compareTypes(Map<String, Object> column) {
        Object types = column.get("compareTypes");
        return types == null ? new ArrayList<>() : (List<CompareTypeDto>) types;
    }
}
