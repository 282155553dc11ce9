// Stand-in internals: an open report form: the query of its filter panel, the tree of its tree data plug-in and the rows of its list data plug-in.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportTree;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    /** The query that ran last: a tree node clicked shows its rows for it. */
    private ReportQueryParam queryParam;

    ReportView(Metadata.Form meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    /**
     * The filter panel's search: the query parameter holds the values of the form's fields and
     * the filters of its filter grids; the form plug-ins' verifyQuery may stop it; the tree data
     * plug-in gives the tree, whose root is chosen; the rows for it are shown; then afterQuery.
     */
    public void query() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo());
        for (Object plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        queryParam = param;
        String node = null;
        if (meta.reportTree != null) {
            AbstractReportTreeDataPlugin treePlugin = create(meta.reportTree);
            List<TreeNode> nodes = call(() -> treePlugin.query(param, null));
            ReportTree tree = tree();
            tree.setNodes(nodes);
            node = tree.rootId();
        }
        showRows(node);
        fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        });
    }

    /**
     * The rows of the list data plug-in for the last query and the tree node (null without a
     * tree), shown in its columns: "report: N rows", the captions, a line a row, and a total row
     * when a column is summed.
     */
    public void showRows(String node) {
        if (queryParam == null) {
            throw new IllegalStateException(meta.id + " has not been queried");
        }
        if (meta.reportList == null) {
            Host.print("report: " + meta.id + " has no list data plug-in here");
            return;
        }
        AbstractReportListDataPlugin listPlugin = create(meta.reportList);
        DataSet dataSet = call(() -> listPlugin.query(queryParam, node));
        List<AbstractReportColumn> columns = call(() -> listPlugin.getColumns(new ArrayList<>())).stream()
                .filter(column -> !column.isHide()).collect(Collectors.toList());
        List<Row> rows = new ArrayList<>();
        dataSet.forEachRemaining(rows::add);
        Host.print("report: " + rows.size() + " rows" + (node == null ? "" : " (node " + node + ")"));
        Host.print("  " + columns.stream().map(column -> column.getCaption() == null ? column.getFieldKey() : column.getCaption().toString())
                .collect(Collectors.joining(" | ")));
        for (Row row : rows) {
            Host.print("  " + columns.stream().map(column -> column.show(row.get(column.getFieldKey()))).collect(Collectors.joining(" | ")));
        }
        if (columns.stream().anyMatch(AbstractReportColumn::isSummary)) {
            List<String> total = new ArrayList<>();
            for (AbstractReportColumn column : columns) {
                if (column.isSummary()) {
                    total.add(column.show(rows.stream().map(row -> row.getBigDecimal(column.getFieldKey())).filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add)));
                } else {
                    total.add(total.isEmpty() ? "合计" : "");
                }
            }
            Host.print("  " + String.join(" | ", total));
        }
    }

    /**
     * The filter panel's values: a field's value as the panel gives it (a row for a base data
     * field, null when empty; for a multi-select base data field a collection of the rows chosen
     * themselves; a text), and the filters of its filter grids by grid key.
     */
    private FilterInfo filterInfo() {
        FilterInfo filter = new FilterInfo();
        for (Object item : model.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if ("id".equals(property.getName()) || "entry".equals(property.getFieldType())) {
                continue;
            }
            Object value = model.getValue(property.getName());
            if ("mulbasedata".equals(property.getFieldType())) {
                DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.type(property.getRefEntity()), null);
                ((DynamicObjectCollection) value).forEach(link -> rows.add(link.getDynamicObject("fbasedataid")));
                value = rows;
            }
            filter.getFilterItems().add(new FilterItemInfo(property.getName(), value));
        }
        for (String key : meta.controls.keySet()) {
            if (getControl(key) instanceof FilterGrid) {
                QFilter gridFilter = ((FilterGrid) getControl(key)).qFilter();
                if (gridFilter != null) {
                    filter.getCommFilter().put(key, gridFilter);
                }
            }
        }
        return filter;
    }

    private ReportTree tree() {
        return meta.controls.entrySet().stream().filter(control -> "reporttree".equals(control.getValue()))
                .map(control -> (ReportTree) getControl(control.getKey())).findFirst()
                .orElseThrow(() -> new IllegalStateException(meta.id + " has a tree data plug-in but no reporttree control"));
    }

    /** The report filter panel's key, which the console's query searches with. */
    String filterKey() {
        return meta.controls.entrySet().stream().filter(control -> "reportfilter".equals(control.getValue()))
                .map(control -> control.getKey().toLowerCase(Locale.ROOT)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create report plug-in " + className + ": " + e, e);
        }
    }

    /** A call of a data plug-in, which may throw anything. */
    private interface Work<T> {
        T run() throws Throwable;
    }

    /** Runs a data plug-in's call; what it throws goes to the user as the platform shows it. */
    private static <T> T call(Work<T> work) {
        try {
            return work.run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
