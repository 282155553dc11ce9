// Stand-in internals: an open list of the platform stand-in: its filter container, the rows shown, the selection.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements kd.bos.mvc.list.ListView {

    private ControlFilters controlFilters;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> shown = new ArrayList<>();

    ListView(Metadata.Form meta, ListShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        meta.schemeFilters.forEach(field -> schemeColumns.add(new SchemeFilterColumn(field)));
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(plugin -> event.accept((AbstractListPlugin) plugin));
    }

    /**
     * Sets up the filter container (the plug-ins fill its columns), takes the columns' defaults
     * as the values of filter fields that have none, and shows the rows.
     */
    void init() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns, schemeColumns);
        fireList(plugin -> plugin.filterContainerInit(args));
        if (controlFilters == null) {
            controlFilters = new ControlFilters();
        }
        for (FilterColumn column : filterColumns) {
            String key = filterKey(column.getFieldName());
            List<Object> values = controlFilters.getFilter(key);
            if (column.getDefaultValue() != null && (values == null || values.isEmpty())) {
                ControlFilter filter = new ControlFilter();
                filter.getValue().add(column.getDefaultValue());
                controlFilters.getFilters().put(key, filter);
            }
        }
        List<FilterColumn> shownColumns = new ArrayList<>(filterColumns);
        shownColumns.addAll(schemeColumns);
        for (FilterColumn column : shownColumns) {
            Host.print("filter " + column.getFieldName() + " (" + column.getComboItems().stream()
                    .map(item -> item.getValue() + " " + item.getCaption()).collect(Collectors.joining(", ")) + ")");
        }
        refresh();
    }

    /** The filter field a column sets: "x.name" and "x.number" set "x.id". */
    private static String filterKey(String column) {
        return column.endsWith(".name") || column.endsWith(".number") ? column.substring(0, column.lastIndexOf('.')) + ".id" : column;
    }

    /** Queries the rows that pass the filter values and shows them after beforePackageData. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        controlFilters.getFilters().forEach((key, filter) -> {
            if (!filter.getValue().isEmpty()) {
                filters.add(new QFilter(key, "in", new ArrayList<>(filter.getValue())));
            }
        });
        QFilter listFilter = ((ListShowParameter) parameter).getListFilterParameter().getFilter();
        if (listFilter != null) {
            filters.add(listFilter);
        }
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        shown = Store.find(meta.id, filters.toArray(new QFilter[0]));
        Store.order(shown, ((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection(meta.type, null);
        page.addAll(shown);
        // the list resolves an item class reference to bd_period only; another entity's is left to the plug-ins, its id kept
        for (DynamicObject row : page) {
            meta.type.getProperties().stream().map(item -> (DynamicProperty) item).filter(property -> "itemclass".equals(property.getFieldType())
                    && row.get(property.getName()) != null && !"bd_period".equals(Values.refEntity(property, row))).forEach(property -> row.unresolve(property.getName()));
        }
        fireList(plugin -> plugin.beforePackageData(new BeforePackageDataEvent(this, page)));
        Host.print("filters: " + controlFilters.getFilters().entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue().getValue().stream().map(String::valueOf).collect(Collectors.joining(",")))
                .collect(Collectors.joining(" ")));
        Host.print("rows: " + page.size());
        for (DynamicObject row : page) {
            Host.print("  [" + row.getPkValue() + "] " + meta.type.getProperties().stream().map(item -> (DynamicProperty) item)
                    .filter(property -> !"id".equals(property.getName()) && !property.isCollection() && !"largetext".equals(property.getFieldType()))
                    .map(property -> property.getName() + " = " + Values.format(row.get(property.getName())))
                    .collect(Collectors.joining(", ")));
        }
    }

    /**
     * The user sets a filter field (no values clear it) and searches: the plug-ins see the
     * search, the container is set up again and the rows are shown.
     */
    void search(String field, List<Object> values) {
        Map<String, List<Object>> filterValues = new LinkedHashMap<>();
        controlFilters.getFilters().forEach((key, filter) -> filterValues.put(key, new ArrayList<>(filter.getValue())));
        filterValues.put(field, new ArrayList<>(values));
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", List.of(field));
        current.put("Value", new ArrayList<>(values));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current, filterValues);
        fireList(plugin -> plugin.filterContainerSearchClick(args));
        controlFilters = new ControlFilters();
        filterValues.forEach((key, list) -> {
            ControlFilter filter = new ControlFilter();
            filter.getValue().addAll(list);
            controlFilters.getFilters().put(key, filter);
        });
        init();
    }

    /** The user selects rows of the list. */
    void select(List<String> ids) {
        selectedRows.clear();
        for (String id : ids) {
            DynamicObject row = shown.stream().filter(object -> Values.same(object.getPkValue(), id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("the list shows no row " + id));
            selectedRows.add(new ListSelectedRow(row.getPkValue()));
        }
    }

    /** The user picks rows of a lookup list: they go back to the opener (id and name), and the list closes. */
    void pick(List<String> ids) {
        select(ids);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (ListSelectedRow selected : selectedRows) {
            DynamicObject row = shown.stream().filter(object -> Values.same(object.getPkValue(), selected.getPrimaryKeyValue()))
                    .findFirst().orElseThrow();
            ListSelectedRow answer = new ListSelectedRow(row.getPkValue());
            answer.setName(row.getDynamicObjectType().getProperty("name") != null ? row.getString("name") : row.getString("number"));
            picked.add(answer);
        }
        returnDataToParent(picked);
        close();
    }

    /** The picker of a filter field: the plug-ins may cancel it or filter it; null when cancelled. */
    List<DynamicObject> f7(String field) {
        DynamicProperty reference = meta.type.getProperty(field.split("\\.")[0]);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, field, reference == null ? null : reference.getRefEntity());
        fireList(plugin -> plugin.filterContainerBeforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        if (event.getRefEntityId() == null) {
            throw new IllegalArgumentException(field + " has no picker");
        }
        return Store.find(event.getRefEntityId(), event.getQfilters().toArray(new QFilter[0]));
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return selectedRows;
    }

    /**
     * An operation that works on the selected rows stops with a tip before the plug-ins run when
     * none is selected; the others (new, refresh, donothing operations...) reach them as they are.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        if (selectedRows.isEmpty() && Set.of("modify", "enable", "disable", "submit", "unsubmit", "audit", "unaudit", "delete")
                .contains(meta.operations.get(operateKey))) {
            showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ListView_0", "bos-list"));
            return new OperationResult();
        }
        return super.invokeOperation(operateKey);
    }

    /**
     * List operations: new and modify open the bill, refresh shows the rows again, delete removes
     * the selected rows; save, submit, unsubmit, audit and unaudit write the selected rows that
     * the operation's validators let through with their new status.
     */
    @Override
    protected void perform(String type, OperationResult result) {
        switch (type.toLowerCase(Locale.ROOT)) {
            case "new":
                showBill(BillOperationStatus.ADDNEW, null);
                break;
            case "modify":
                showBill(BillOperationStatus.EDIT, selectedRows.get(0).getPrimaryKeyValue());
                break;
            case "refresh":
                refresh();
                break;
            case "enable":
            case "disable":
                for (ListSelectedRow selected : selectedRows) {
                    DynamicObject row = Store.loadOrFail(meta.id, selected.getPrimaryKeyValue());
                    row.set("enable", "enable".equals(type.toLowerCase(Locale.ROOT)) ? "1" : "0");
                    Store.save(row);
                }
                refresh();
                break;
            case "delete":
                Store.delete(meta.id, new QFilter[] {new QFilter("id", "in", selectedRows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))});
                selectedRows.clear();
                refresh();
                break;
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                List<DynamicObject> records = selectedRows.stream().map(row -> Store.loadOrFail(meta.id, row.getPrimaryKeyValue()))
                        .collect(Collectors.toList());
                ValidateResult errors = new ValidateResult();
                Set<DynamicObject> refused = validate(records, errors);
                if (!errors.getAllErrorInfo().isEmpty()) {
                    fail(result, errors);
                }
                records.stream().filter(record -> !refused.contains(record)).forEach(record -> write(type, record, result));
                if (!result.getSuccessPkIds().isEmpty()) {
                    result.setSuccess(true);
                    showSuccessNotification(SUCCESS.get(type));
                    refresh();
                }
                break;
            default:
                super.perform(type, result);
        }
    }

    private void showBill(BillOperationStatus status, Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setBillStatus(status);
        bill.setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(plugin -> plugin.beforeShowBill(event));
        if (!event.isCancel()) {
            Host.open(bill, this);
        }
    }
}
