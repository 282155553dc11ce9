// Stand-in internals: an open form of the platform stand-in, with its model, plug-ins and controls.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.filter.ReportFilter;

public class FormView implements IFormView {

    final Metadata.Form meta;
    final FormShowParameter parameter;
    final FormView parent;
    final FormDataModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Control> controls = new HashMap<>();
    /** Controls a plug-in built at run time (createControlIndex), kept with their listeners. */
    private final Set<Control> indexed = new HashSet<>();
    final TreeSet<String> hidden = new TreeSet<>();
    final TreeSet<String> disabled = new TreeSet<>();
    final TreeSet<String> mustInput = new TreeSet<>();
    private final PageCache pageCache;
    /** The page and selection state of the grids, by lower-case key: it outlives their controls. */
    private final Map<String, EntryState> entryStates = new HashMap<>();
    /** The operation running now. */
    private String operateKey;
    Object returnData;

    FormView(Metadata.Form meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new FormDataModel(Metadata.typeFor(meta, parameter.getCustomParams()), this);
        meta.mustInput.forEach(field -> mustInput.add(field.toLowerCase(Locale.ROOT)));
    }

    /** Runs an event on every plug-in of the form, in the metadata's order. */
    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The control of that key: a field's edit, or a control the metadata names; null if none.
     * The plug-ins' onGetControl may give another control, which the view then keeps.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String lowerKey = key.toLowerCase(Locale.ROOT);
        Control control = controls.get(lowerKey);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            control.setModel(model);
            controls.put(lowerKey, control);
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key, control);
        fire(plugin -> plugin.onGetControl(args));
        if (args.getControl() != control) {
            control = args.getControl();
            controls.put(lowerKey, control);
        }
        return (T) control;
    }

    /** The state of a grid. */
    public EntryState entryState(String key) {
        return entryStates.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new EntryState());
    }

    /** The stand-in asks the plug-ins for every control: there are no controls to name. */
    @Override
    public void addCustomControls(String[] keys) {
    }

    /** Sent to the client (a multi-language text as its text); a grid with "ismul" false takes one selected row. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.client(key, "updateControlMetadata", JSON.toJSONString(metadata, LOCALE_TEXT));
        if (Boolean.FALSE.equals(metadata.get("ismul"))) {
            entryState(key).setSingleSelect(true);
        }
    }

    /** The controls got so far. */
    @Override
    public Container getRootControl() {
        FormRoot root = new FormRoot();
        root.getItems().addAll(controls.values());
        return root;
    }

    /**
     * Controls a plug-in built at run time join the view by their keys, a field's edit bound to
     * its property. As the stand-in calls initialize only once, they keep their listeners.
     */
    @Override
    public void createControlIndex(List<Control> built) {
        for (Control control : built) {
            if (control instanceof FieldEdit && ((FieldEdit) control).getProperty() == null) {
                ((FieldEdit) control).setProperty(fieldProperty(control.getKey()));
            }
            controls.put(control.getKey().toLowerCase(Locale.ROOT), control);
            indexed.add(control);
        }
    }

    /** The property of a header or entry field, or null. */
    private DynamicProperty fieldProperty(String key) {
        String entry = model.entryOf(key);
        return entry == null ? model.getDataEntityType().getProperty(key)
                : model.getDataEntityType().getProperty(entry).getItemType().getProperty(key);
    }

    private Control newControl(String key) {
        String controlType = meta.controls.get(key.toLowerCase(Locale.ROOT));
        if (controlType != null) {
            switch (controlType) {
                case "button":
                    return new Button();
                case "toolbar":
                    return new Toolbar();
                case "label":
                    return new Label();
                case "tree":
                    return new TreeView();
                case "search":
                    return new Search();
                case "filtergrid":
                    return new FilterGrid();
                case "cardentry":
                    return new CardEntry();
                case "mulcardentry":
                    return new CardEntry(true);
                case "customcontrol":
                    return new CustomControl();
                case "treeentrygrid":
                    return new TreeEntryGrid();
                case "tab":
                    return new Tab();
                case "attachmentpanel":
                    return new AttachmentPanel();
                case "panel":
                    return new Container();
                case "progressbar":
                    return new ProgressBar();
                case "chart":
                    return new Chart();
                case "piechart":
                    return new PieChart();
                case "reportfilter":
                    return new ReportFilter();
                case "reporttree":
                    return new ReportTree();
                case "daterange":
                    // a date range field: its two dates are fields of their own
                    return new FieldEdit();
                default:
                    return new Control();
            }
        }
        DynamicProperty property = fieldProperty(key);
        if (property == null) {
            return null;
        }
        if ("entry".equals(property.getFieldType())) {
            return new EntryGrid();
        }
        FieldEdit edit;
        switch (property.getFieldType()) {
            case "text":
                edit = new TextEdit();
                break;
            case "largetext":
                edit = new LargeTextEdit();
                break;
            case "combo":
                edit = new ComboEdit();
                break;
            case "mulcombo":
                edit = new MulComboEdit();
                break;
            case "basedata":
                edit = new BasedataEdit();
                break;
            case "mulbasedata":
                edit = new MulBasedataEdit();
                break;
            case "itemclass":
                edit = new ItemClassEdit();
                break;
            case "itemclasstype":
                edit = new ItemClassTypeEdit();
                break;
            default:
                edit = new FieldEdit();
        }
        edit.setProperty(property);
        return edit;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.views.stream().filter(view -> view.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            Host.openList((ListShowParameter) parameter, this);
            return;
        }
        Host.open(parameter, this);
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * The notification and message methods here only print a line to the output. In the platform
     * they show the message on the user's page.
     */
    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.print("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Host.print("message: " + message + (detail == null ? "" : " " + detail.replace("\n", "\\n")));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    /** The confirm waits for the user's answer (yes, no or ok in the console). */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // Only the message is printed. The detail, the options, the confirm type and the button
        // names are ignored here, while the platform shows them in its message box.
        Host.print("confirm: " + message);
        Host.confirm = new Object[] {this, listener, customValue};
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).map(key -> key.toLowerCase(Locale.ROOT)).forEach(visible ? hidden::remove : hidden::add);
    }

    /** A field that must be filled, or no longer. */
    public void setMustInput(String key, boolean must) {
        if (must) {
            mustInput.add(key.toLowerCase(Locale.ROOT));
        } else {
            mustInput.remove(key.toLowerCase(Locale.ROOT));
        }
    }

    /** The platform calls registerListener for every request: the listeners are made anew. */
    void registerAgain() {
        controls.values().stream().filter(control -> !indexed.contains(control)).forEach(Control::clearListeners);
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.registerListener(event));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).map(key -> key.toLowerCase(Locale.ROOT)).forEach(enable ? disabled::remove : disabled::add);
    }

    /** A multi-language text goes to the client as its text. */
    private static final ValueFilter LOCALE_TEXT = (object, name, value) -> value instanceof LocaleString ? value.toString() : value;

    /** The client proxy prints the calls of client control methods; the stand-in offers no other service. */
    @Override
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IClientViewProxy.class) {
            IClientViewProxy proxy = (key, method, args) -> Host.client(key, method, JSON.toJSONString(args.length == 1 ? args[0] : args,
                    LOCALE_TEXT, SerializerFeature.MapSortField));
            return serviceType.cast(proxy);
        }
        return null;
    }

    /** Prints the URL; a file of the temp-file service is saved as the browser would, in target/downloads under its name. */
    @Override
    public void download(String url) {
        Host.print("download: " + url);
        String name = UrlUtil.getParam(url, "name");
        if (name != null) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                Path file = Path.of("target", "downloads", name);
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The operation's message, then its errors. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            showMessage(result.getMessage());
        }
        result.getValidateResult().getValidateErrors().forEach(errors -> errors.getAllErrorInfo()
                .forEach(error -> showErrorNotification(error.getMessage())));
    }

    /**
     * The updateView overloads do nothing in this stub. In the platform they send the current
     * model values of the form, a control or a row to the client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    /**
     * Does nothing in this stub. In the platform it sends the actions queued on the given view to
     * that view's page, as when a child form refreshes its parent.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** A field of one row shows as ENTRY[ROW].KEY among the disabled ones, of every row (-1) as ENTRY.KEY. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        String entry = keys.length == 0 ? null : model.entryOf(keys[0]);
        setEnable(enable, Arrays.stream(keys).map(key -> entry + (rowIndex < 0 ? "" : "[" + rowIndex + "]") + "." + key).toArray(String[]::new));
    }

    /**
     * Runs an operation of the form's metadata: beforeDoOperation (which may cancel), the
     * operation, then afterDoOperation with its result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.operations.get(operateKey);
        if (type == null) {
            throw new IllegalArgumentException(meta.id + " has no operation " + operateKey);
        }
        FormOperate operate = "enable".equals(type) || "disable".equals(type) ? new StatusConvert(operateKey, operationRows())
                : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate,
                this instanceof ListView ? operationRows() : new ListSelectedRowCollection());
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        result.setSuccess(true);
        this.operateKey = operateKey;
        perform(type, result);
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /**
     * Does an operation of that type: save writes the form's data; an entry operation
     * ("moveentryup", "moveentrydown", "newentry", "deleteentry", "copyentryrow" (a copy of the
     * row goes last), with ":ENTRY" where the form has several entries) changes the rows at the
     * entry's current row.
     */
    protected void perform(String type, OperationResult result) {
        String[] parts = type.split(":");
        String entry = parts.length > 1 ? parts[1] : model.getDataEntityType().getProperties().stream().map(p -> (DynamicProperty) p)
                .filter(p -> "entry".equals(p.getFieldType())).map(DynamicProperty::getName).findFirst().orElse(null);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        switch (parts[0]) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                save(parts[0], result);
                break;
            case "donothing":
                break;
            case "enable":
            case "disable":
                model.getDataEntity().set("enable", "enable".equals(parts[0]) ? "1" : "0");
                save("save", result);
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "copyentryrow":
                if (row < model.getEntryRowCount(entry)) {
                    DynamicObject source = model.getEntryEntity(entry).get(row);
                    DynamicObject copy = model.getEntryEntity(entry).addNew();
                    source.getDynamicObjectType().getProperties().stream().map(p -> p.getName()).filter(name -> !"id".equals(name))
                            .forEach(name -> copy.set(name, source.get(name)));
                }
                break;
            case "deleteentry":
                if (row < model.getEntryRowCount(entry)) {
                    for (int next = row; next < model.getEntryRowCount(entry); next++) {
                        moveRowState(entry, next + 1, next);
                    }
                    model.getEntryEntity(entry).remove(row);
                    model.setEntryCurrentRowIndex(entry, Math.max(0, Math.min(row, model.getEntryRowCount(entry) - 1)));
                }
                break;
            case "moveentryup":
            case "moveentrydown":
                int other = "moveentryup".equals(parts[0]) ? row - 1 : row + 1;
                if (other >= 0 && other < model.getEntryRowCount(entry)) {
                    moveRowState(entry, row, -1);
                    moveRowState(entry, other, row);
                    moveRowState(entry, -1, other);
                    Collections.swap(model.getEntryEntity(entry), row, other);
                    model.setEntryCurrentRowIndex(entry, other);
                }
                break;
            default:
                throw new UnsupportedOperationException("the stand-in has no operation type " + type);
        }
    }

    /** The rows a status operation runs on: the form's own record. */
    protected ListSelectedRowCollection operationRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        return rows;
    }

    /** The parts of a card that are hidden travel with its row: ENTRY[FROM].KEY becomes ENTRY[TO].KEY. */
    private void moveRowState(String entry, int from, int to) {
        String prefix = entry.toLowerCase(Locale.ROOT) + "[";
        hidden.removeIf(key -> key.startsWith(prefix + to + "]."));
        List<String> moved = hidden.stream().filter(key -> key.startsWith(prefix + from + "].")).collect(Collectors.toList());
        hidden.removeAll(moved);
        moved.forEach(key -> hidden.add(prefix + to + key.substring(key.indexOf(']'))));
    }

    /**
     * Writes the form's data after its checks: the must-input fields must be filled (a
     * multi-select field with a row), then the validators of the operation's plug-ins. A failed
     * check is shown and returned as a validation error. A new record, once written, is in edit status.
     */
    private void save(String type, OperationResult result) {
        ValidateResult errors = new ValidateResult();
        for (String field : mustInput) {
            if (model.entryOf(field) != null || model.getDataEntityType().getProperty(field) == null) {
                continue;
            }
            Object value = model.getValue(field);
            if (Values.empty(value) || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                errors.getAllErrorInfo().add(new OperateErrorInfo("请填写“" + field + "”。"));
            }
        }
        if (errors.getAllErrorInfo().isEmpty()) {
            validate(List.of(model.getDataEntity()), errors);
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            fail(result, errors);
            return;
        }
        write(type, model.getDataEntity(), result);
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        model.setDataChanged(false);
        showSuccessNotification(SUCCESS.get(type));
    }

    static final Map<String, String> SUCCESS = Map.of("save", "保存成功", "submit", "提交成功", "unsubmit", "撤销成功", "audit", "审核成功",
            "unaudit", "反审核成功");

    void fail(OperationResult result, ValidateResult errors) {
        result.setSuccess(false);
        result.getValidateResult().getValidateErrors().add(errors);
        errors.getAllErrorInfo().forEach(error -> showErrorNotification(error.getMessage()));
    }

    /**
     * The validators that the operation's plug-ins (opPlugins of the metadata) add check the
     * records; the messages join the errors, and the records refused are returned.
     */
    Set<DynamicObject> validate(List<DynamicObject> records, ValidateResult errors) {
        Set<DynamicObject> refused = new HashSet<>();
        ExtendedDataEntity[] entities = records.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (String plugin : meta.opPlugins.getOrDefault(operateKey, List.of())) {
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            try {
                ((AbstractOperationServicePlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance()).onAddValidators(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + plugin + ": " + e, e);
            }
            for (AbstractValidator validator : args.getValidators()) {
                validator.init(operateKey, entities);
                validator.validate();
                for (Object[] message : validator.getMessages()) {
                    refused.add(((ExtendedDataEntity) message[0]).getDataEntity());
                    errors.getAllErrorInfo().add(new OperateErrorInfo((String) message[1]));
                }
            }
        }
        return refused;
    }

    /**
     * Writes a record with the status the operation gives it (billstatus of a bill, else status):
     * the form's opStatus for the operation, else submit B, audit C, unsubmit and unaudit A.
     */
    void write(String type, DynamicObject record, OperationResult result) {
        String status = meta.opStatus.getOrDefault(operateKey, Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(type));
        String field = record.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status";
        if (status != null && record.getDynamicObjectType().getProperty(field) != null) {
            record.set(field, status);
        }
        Store.save(record);
        result.getSuccessPkIds().add(record.getPkValue());
    }
}
