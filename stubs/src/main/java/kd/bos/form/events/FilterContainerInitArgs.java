// Stand-in for the platform's filter container set-up: its columns, made on first ask.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    /** The common column of that field; the stand-in's list has a column for every field asked for. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        FilterColumn column = new CommonFilterColumn(fieldName);
        commonFilterColumns.add(column);
        return column;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
